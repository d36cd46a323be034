/*
 * Counts the unread messages in one folder on a worker thread and reports the count through
 * FolderSizeListener. run connects with a fresh copy of the user's mailbox connection, refreshing
 * the Gmail token first, and registers the connection with UserWrapper until the finally block
 * removes it. Any failure is reported to the listener, and the task then passes itself to
 * AppUtils.addToErrorTask.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.RunnableWrapper;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.sun.mail.imap.IMAPFolder;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.search.FlagTerm;

public class MessageSizeTask extends RunnableWrapper implements Gmail.RefreshTokenListener {
    private User user;
    private String filter;
    private FolderSizeListener listener = null;
    private static final String TAG = MessageSizeTask.class.getSimpleName();

    public MessageSizeTask(User user, String filter) {
        this.user = user;
        this.filter = filter;
    }

    public MessageSizeTask setListener(FolderSizeListener listener) {
        this.listener = listener;
        return this;
    }

    public interface FolderSizeListener {
        void OnLoadedSize(User user, String filter, long size);

        void OnError(Exception e);
    }

    /**
     * Stores and persists a fresh token only when it is non-null and belongs to this task's user,
     * ignoring case.
     */
    @Override
    public String onRefreshToken(String email) {
        String accessToken = AppUtils.updateToken(email);
        if (user != null && accessToken != null && email.equalsIgnoreCase(user.getEmail())) {
            user.setPass(accessToken);
            AppUtils.updatePass(user);
        }
        return accessToken;
    }

    @Override
    public void run() {
        Mail mail = null;
        try {
            mail = user.getMail();
            // The refreshed token is put on the user before newConnect so the new connection uses
            // it; a null token keeps the old password.
            if (mail instanceof Gmail) {
                ((Gmail) mail).setListener(this);
                String accessToken = AppUtils.updateToken(user.getEmail());
                if (accessToken != null) {
                    user.setPass(accessToken);
                }
            }
            mail = mail.newConnect();
            UserWrapper.addNewConnection(user, mail);

            IMAPFolder folder = (IMAPFolder) mail.openFolder(filter, Folder.READ_WRITE);
            // The search matches messages whose SEEN flag is not set, and only the length of the
            // result is kept, so no message content is downloaded.
            long unRead = folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false)).length;
            if (listener != null) listener.OnLoadedSize(user,filter, unRead);
            // Closed without expunging, so the count does not alter the folder.
            folder.close(false);
        } catch (Exception e) {
            if (listener != null) listener.OnError(e);
            // The failed task is handed on as a whole, so the same instance, with its user and
            // filter, is what AppUtils receives.
            AppUtils.addToErrorTask(this);
        } finally {
            UserWrapper.removeConnection(user, mail);
        }
        Flog.d(TAG, "close task : " + TAG);

    }

}
