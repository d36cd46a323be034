/*
 * Finds an account by id in the application's account list, opens a new connection for it and
 * hands the server's available folders to the listener. Gmail accounts get a fresh token before
 * connecting, and this object answers later token requests. Every failure, including an unknown
 * id, reaches the listener's onError, and the connection is removed from UserWrapper in the
 * finally block.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.RunnableWrapper;
import com.dallavan.app.mail.mailclient.utils.AppUtils;

import javax.mail.Folder;

public class ListFolderTask extends RunnableWrapper implements Gmail.RefreshTokenListener {
    private long userId;
    private ListFolder listener = null;
    private User user = null;


    public ListFolderTask(long userId) {
        this.userId = userId;
    }

    public ListFolderTask setListener(ListFolder listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void run() {
        Mail mail = null;
        try {
            user = AppUtils.findUserByID(userId, MainApplication.getInstance().getListAccounts());
            // With an unknown id, the finally block calls removeConnection with user and mail both
            // null.
            if (user == null) throw new Exception("No userID");
            mail = user.getMail();
            if (mail instanceof Gmail) {
                ((Gmail) mail).setListener(this);
                String newToken = AppUtils.updateToken(user.getEmail());
                if (newToken != null) {
                    user.setPass(newToken);
                }
            }


            mail = mail.newConnect();

            UserWrapper.addNewConnection(user, mail);
            Folder[] folders = mail.getListAvailableFolders();
            // This call sits inside the try, so an exception thrown by the listener is also
            // reported through onError.
            if (listener != null) listener.onReceiver(folders);
        } catch (Exception ex) {
            if (listener != null) listener.onError(ex);
        } finally {

            UserWrapper.removeConnection(user, mail);
        }
    }

    @Override
    public String onRefreshToken(String email) {
        // The token is always returned; it is stored and persisted only when the email matches
        // this task's user, ignoring case.
        String newToken = AppUtils.updateToken(email);
        if (user != null && newToken != null && email.equalsIgnoreCase(user.getEmail())) {
            user.setPass(newToken);
            AppUtils.updatePass(user);
        }
        return newToken;
    }

    public interface ListFolder {
        void onReceiver(Folder[] folders);

        void onError(Exception exception);
    }
}
