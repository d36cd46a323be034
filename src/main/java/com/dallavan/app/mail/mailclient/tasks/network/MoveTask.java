/*
 * Moves or copies a set of messages from one IMAP folder to another, where the destination is
 * either a literal folder name or one of two markers that resolve to the account's trash or
 * all-mail folder. run opens a connection through openConnect, fetches the messages by UID, then
 * either moves them (and deletes their local rows) or appends copies, closing both folders with
 * expunge. Afterwards it starts a LoadNewEmailTask on the destination folder with itself as
 * listener; newly found messages are saved locally, and the first batch or save completion
 * triggers MoveListener.OnSuccess a single time.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.lib_mail.MessageManager;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.tasks.db.DeleteDbTask;
import com.dallavan.app.mail.mailclient.tasks.db.SQLThread;
import com.dallavan.app.mail.mailclient.tasks.db.SaveDbTask;
import com.dallavan.app.mail.mailclient.tasks.db.UpdateDbTask;
import com.sun.mail.imap.IMAPFolder;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Folder;
import javax.mail.Message;

public class MoveTask extends DeleteTask implements UpdateDbTask.UpdateListener,
        LoadNewEmailTask.NewEmailListener, SaveDbTask.SaveDBListener {
    private static final String LOG_TAG = "MoveTask";
    private String newFilter = null;
    private MoveListener listener = null;
    private boolean isCopy = false;
    /**
     * Static, so all MoveTask instances share these two threads for their follow-up
     * LoadNewEmailTask runs.
     */
    private static ExecutorService main = Executors.newFixedThreadPool(2);
    /**
     * Guards OnSuccess so that a batch callback and several save completions produce one
     * notification.
     */
    private boolean isShow = false;

    public final static String TASK_DELETE = "task#delete";
    public final static String TASK_ARCHIVE = "task#archive";

    public MoveTask(ArrayList<MessageView> messageViews, User user, String filter, String newFilter) {
        super(messageViews, user, filter);
        setTag(TAG.Move);
        // The tag is derived from the destination argument at construction, case-insensitively:
        // the delete marker gives Delete, the archive marker gives Archive, any other name stays
        // Move.
        if (newFilter.equalsIgnoreCase(TASK_DELETE)) setTag(TAG.Delete);
        else if (newFilter.equalsIgnoreCase(TASK_ARCHIVE)) setTag(TAG.Archive);
        this.newFilter = newFilter;
    }

    public MoveTask setCopy(boolean copy) {
        isCopy = copy;
        return this;
    }

    /**
     * Returns the full name of the first folder whose default category matches, or null when the
     * account has no such folder.
     */
    public static String getFolderFilter(Mail mail, MessageManager.CATEGORY category) {
        Folder[] newFolders = mail.getListAvailableFolders();
        for (Folder folder : newFolders) {
            if (category == MessageManager.parseDefaultFolder(folder)) {
                return folder.getFullName();
            }
        }
        return null;
    }

    public class MoveException extends NetworkException {
        public MoveException(String message, Throwable cause) {
            super(message, cause);
        }

        public MoveException(Throwable cause) {
            super("MoveException", cause);
        }
    }

    public MoveTask setListener(MoveListener listener) {
        this.listener = listener;
        super.setListener(listener);
        return this;
    }

    public static interface MoveListener extends DeleteListener {

    }

    @Override
    public void run() {
        Mail mail = null;
        try {
            // openConnect refreshes the Gmail token if needed and registers the new connection,
            // which disConnect releases in finally.
            mail = openConnect(user.getMail());

            long[] listUID = getListUID();
            IMAPFolder folder = (IMAPFolder) mail.openFolder(filter, Folder.READ_WRITE);

            // Messages are located by UID because message numbers may have changed since the views
            // were loaded.
            Message[] messages = mail.getMessageUIDs(folder, listUID);
            // From here on the field holds the resolved folder name, so the follow-up task and any
            // later use see the real name instead of the marker.
            newFilter = getNewFilter(mail);
            Folder newFolder = mail.openFolder(newFilter, Folder.READ_WRITE);
            // Only a move deletes the local rows; a copy leaves the source messages and their
            // stored rows in place.
            if (!isCopy) {
                folder.moveMessages(messages, newFolder);
                updateToDb();
            } else {
                newFolder.appendMessages(messages);
            }
            // Closing with true expunges, which removes the originals that the move marked deleted
            // from the source folder.
            newFolder.close(true);
            folder.close(true);
            // Runs on the shared pool after this method returns, so the destination's new messages
            // are stored locally and the listener is told of success through the callbacks below.
            main.submit(new LoadNewEmailTask(newFilter, user).setListener(this));
        } catch (Exception e) {
            onException(e, listener);
        } finally {
            disConnect(mail);
        }

    }

    /**
     * Each message view gets its own DeleteDbTask on the SQL executor, with this task receiving
     * the update callbacks.
     */
    @Override
    protected void updateToDb() {
        for (MessageView messageView : messageViews) {
            SQLThread.serviceSQL.submit(new DeleteDbTask(messageView).setListener(this));
        }
    }

    /**
     * Maps the two markers to category lookups, which may yield null when the account lacks that
     * folder; any other value is used unchanged as the folder name.
     */
    private String getNewFilter(Mail mail) {
        String newFilter = null;

        if (this.newFilter.equalsIgnoreCase(TASK_DELETE)) {// trash folder
            newFilter = getFolderFilter(mail, MessageManager.CATEGORY.TRASH);
        } else if (this.newFilter.equalsIgnoreCase(TASK_ARCHIVE)) {// all mail folder
            newFilter = getFolderFilter(mail, MessageManager.CATEGORY.ALL_MAIL);
        } else newFilter = this.newFilter;

        return newFilter;
    }

    @Override
    public void onStartLoadNewEmail() {

    }

    @Override
    public void OnSuccess() {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onRemove(MessageView emailRemove) {

    }

    @Override
    public void onNoNewEmail() {

    }

    /**
     * Each new message found in the destination folder is saved to the local database.
     */
    @Override
    public void onNewEmail(MessageView messageView) {
        SQLThread.serviceSQL.submit(new SaveDbTask(messageView).setListener(this));
    }

    /**
     * Whichever comes first, this or OnSaveComplete, reports the original views, user, source
     * folder and tag to the listener.
     */
    @Override
    public void onNewEmails(ArrayList<MessageView> mails) {
        if (listener != null && !isShow) {
            isShow = true;
            listener.OnSuccess(messageViews, user, filter, tag);
        }
    }

    @Override
    public void OnSaveComplete(MessageView email) {
        if (listener != null && !isShow) {
            isShow = true;
            listener.OnSuccess(messageViews, user, filter, tag);
        }
    }
}
