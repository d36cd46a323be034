/*
 * Refreshes one cached mail folder against the server on a background thread. run opens a fresh
 * connection for the user, reports the unseen count of the task's folder, pulls messages newer
 * than the newest cached one (only for folders other than Inbox), then walks the given cached
 * messages, re-reading each bound one's flags by UID or dropping it when the server no longer has
 * it. UI callbacks are posted to the main looper while database writes are queued on
 * SQLThread.serviceSQL; onRefreshed and isPause are the exceptions, called directly on the worker
 * thread. setListener must be called before run, or run returns at once.
 */
package com.dallavan.app.mail.mailclient.tasks;

import android.os.Handler;
import android.os.Looper;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.lib_mail.MailException;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.db.SQLThread;
import com.dallavan.app.mail.mailclient.tasks.db.SaveDbTask;
import com.dallavan.app.mail.mailclient.tasks.network.LoadEmailTask;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.SQLUtils;
import com.sun.mail.imap.IMAPFolder;

import java.util.ArrayList;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.search.FlagTerm;

public class ScheduleTask extends RunnableWrapper implements Gmail.RefreshTokenListener {

    private Mail mail = null;
    private OnScheduleListener listener;
    /**
     * Set through setPause and checked between cached messages in loadRefresh, while run asks the
     * listener's own isPause once before starting.
     */
    private boolean isPause = false;
    private static final String TAG = "ScheduleTask";
    private User user;
    private String folder;
    /**
     * Cached messages to re-check; each item names its own folder through getFilter, so the list
     * may span folders other than folder. This task only reads it.
     */
    private ArrayList<MessageView> listOrgMessageViews;

    public ScheduleTask(String folder, User user, ArrayList<MessageView> listOrgMessageViews) {
        this.folder = folder;
        this.user = user;
        this.listOrgMessageViews = listOrgMessageViews;
    }

    public ScheduleTask setPause(boolean pause) {
        isPause = pause;
        return this;
    }

    @Override
    public void run() {
        // Records this worker, which shutDown interrupts.
        super.run();
        // Without a listener nothing is opened and disConnect is not reached.
        if (this.listener == null){
            return;
        }
        try {
            this.mail = openConnect();

            if (this.mail != null) {
                // A paused refresh still reports onRefreshed and releases the connection below.
                if (!this.listener.isPause()) {
                    loadSize();
                    // Compared case-insensitively; only non-Inbox folders load messages past the
                    // newest cached one here.
                    if (!folder.equalsIgnoreCase("Inbox")) {
                        loadNewEmail();
                    }
                    loadRefresh();
                }

            }
        } catch (Exception e) {
            //ignore
            e.printStackTrace();
        }

        // Reached after any failure too, since the try above swallows every exception; disConnect
        // gets whatever mail holds at this point.
        this.listener.onRefreshed();
        disConnect(mail);
    }

    /**
     * Walks the cached list by index, stopping on pause, on interrupt or when the IMAP connection
     * drops. Lookups go by UID, taken from getPos, so sequence-number shifts on the server do not
     * matter. Any exception other than an interrupt ends the walk silently instead of failing run.
     */
    private void loadRefresh() throws MailException, InterruptedException, MessagingException {
        try {

            for (int i = 0; i < listOrgMessageViews.size() && !isPause && !Thread.currentThread().isInterrupted(); i++) {
                if (!mail.isConnectedIMAP()) {
                    break;
                }

                String currentFolder = listOrgMessageViews.get(i).getFilter();

                final MessageView message = listOrgMessageViews.get(i);
                if (message.isBound()) {
                    // Each cached message names its own folder, so a folder is opened per bound
                    // item and closed in finally.
                    IMAPFolder imapFolder = (IMAPFolder) this.mail.openFolder(currentFolder, IMAPFolder.READ_WRITE);
                    Flog.d(TAG, "id : " + message.getId());

                    try {
                        // A null result means the UID is gone from the server; it becomes
                        // MessageRemovedException so both cases share the delete handling below.
                        Message newMessage = imapFolder.getMessageByUID(message.getPos());

                        if (newMessage != null) {
                            // Server flags replace the cached ones, then the UI and the database
                            // are told, in that order.
                            message.setFlag(newMessage.getFlags());
                            updateToUi(message);
                            updateToDB(message);
                        } else {
                            throw new MessageRemovedException();
                        }
                    } catch (MessageRemovedException mre) {

                        //exception, email not found on email server remove on device. The list
                        // shrinks later on the main thread, if at all, so the loop goes on to the
                        // next index.
                        removeFromUi(message);
                        removeFromDb(message);
                    } catch (MessagingException me) {
                        // Any other messaging error on lookup (a dropped connection, a closed
                        // folder) says nothing of the message; it is looked up again next run.
                    } finally {
                        // Passing true expunges messages marked deleted when the folder closes, as
                        // JavaMail defines close.
                        imapFolder.close(true);
                    }
                }
            }
        } catch (Exception e) {
            // Interrupts, such as one landing in updateToUi's sleep, are rethrown so run skips its
            // remaining steps; other errors are dropped.
            if (e instanceof InterruptedException) throw e;
            //ignore
        }
    }

    /**
     * Each found message costs at least 300 ms, so 40 bound messages take at least 12 s; the sleep
     * is also where an interrupt from shutDown takes effect.
     */
    private void updateToUi(final MessageView message) throws InterruptedException {
        Thread.sleep(300);
        runOnMainThread(new OnDone() {
            @Override
            public void finished() {
                listener.onUpdateMessage(message, false);
            }
        });
    }

    /**
     * Queued on the shared SQL executor and not awaited, so the write may finish after
     * onRefreshed.
     */
    private void updateToDB(final MessageView message) {
        SQLThread.serviceSQL.submit(new Runnable() {
            @Override
            public void run() {
                SQLUtils.updateMessage(message);
            }
        });
    }

    private void removeFromDb(final MessageView message) {
        SQLThread.serviceSQL.submit(new Runnable() {
            @Override
            public void run() {
                SQLUtils.deleteMessage(message);
            }
        });
    }

    /**
     * The deletion is shown only when the device is online, while removeFromDb runs either way.
     */
    private void removeFromUi(final MessageView message) {
        if (AppUtils.isOnline()) {
            runOnMainThread(new OnDone() {
                @Override
                public void finished() {
                    listener.onUpdateMessage(message, true);
                }
            });
        }
    }

    /**
     * Counts messages lacking the SEEN flag in the task's folder and posts the count; an error is
     * printed and run goes on.
     */
    private void loadSize() {
        try {
            IMAPFolder imapFolder = (IMAPFolder) this.mail.openFolder(folder, IMAPFolder.READ_WRITE);
            long count = imapFolder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false)).length;
            final long newCount = count;
            final String currentFolder = folder;
            runOnMainThread(new OnDone() {
                @Override
                public void finished() {
                    listener.onLoadSize(user, currentFolder, newCount);
                }
            });
            imapFolder.close(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The user's stored Mail serves only as a template: newConnect gives the session this task
     * owns, registered with UserWrapper here and removed in disConnect. For Gmail the listener is
     * set and the token refreshed first, so the new connection logs in with the latest token.
     */
    private Mail openConnect() throws Exception {
        this.mail = this.user.getMail();
        if (this.mail == null) {
            throw new Exception("No Mail Box");
        }
        if (this.mail instanceof Gmail) {
            ((Gmail) mail).setListener(this);
            String newToken = AppUtils.updateToken(this.user.getEmail());
            if (newToken != null) {
                this.user.setPass(newToken);
            }
        }

        this.mail = this.mail.newConnect();
        UserWrapper.addNewConnection(this.user, this.mail);

        return mail;
    }

    protected void disConnect(Mail mail) {
        try {
            UserWrapper.removeConnection(this.user, mail);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppUtils.updateTaskID();

    }

    /**
     * Finds the highest cached posMessage for this folder and user, resolves it by UID to a
     * sequence number, and loads every message after it. E.g. newest cached at sequence 95 in a
     * folder of 100 loads 96 to 100, saving each, posting onNewEmail per message, then
     * onLoadNewMessageFinished with all five.
     */
    private void loadNewEmail() throws Exception {

        try {
            MessageView messageView;

            String query = createQuery(folder, user) + " ORDER BY posMessage DESC LIMIT 1";
            messageView = SQLUtils.getItem(query);

            try {
                ArrayList<Message> messages = this.mail.getMessages(folder, false);
                final Message message = this.mail.getMessageUID(folder, messageView.getPos());

                if (message != null) {
                    int posMessage = message.getMessageNumber();
                    Flog.d(TAG, "current pos : " + posMessage);

                    Flog.d(TAG, "current size : " + messages.size());
                    // Equal to the count means nothing is newer, so nothing is posted, not even
                    // onLoadNewMessageFinished.
                    if (posMessage == messages.size()) {
                        return;
                    }

                    final ArrayList<MessageView> listMessageViews = new ArrayList<>();

                    // Sequence numbers start at 1, hence the inclusive upper bound.
                    for (int i = posMessage + 1; i <= messages.size() && !Thread.currentThread().isInterrupted(); i++) {

                        final MessageView mes = LoadEmailTask.getItem(i, this.mail, this.user, this.folder);
                        saveToDb(mes);
                        listMessageViews.add(mes);
                        runOnMainThread(new OnDone() {
                            @Override
                            public void finished() {
                                listener.onNewEmail(mes);
                            }
                        });
                    }

                    // Posted after every per-message post on the same looper, so listeners see
                    // each onNewEmail before this call.
                    runOnMainThread(new OnDone() {
                        @Override
                        public void finished() {
                            listener.onLoadNewMessageFinished(listMessageViews);
                        }
                    });

                }

            } catch (Exception e) {
                if (e instanceof InterruptedException) throw e;
                //ignore
            }

            Flog.d(TAG, "close task : LoadNewEmailTask");

        } catch (Exception e) {
            if (e instanceof InterruptedException) throw e;
            //ignore
        }
    }

    private void saveToDb(final MessageView mes) {
        SQLThread.serviceSQL.submit(new SaveDbTask(mes));

    }

    private String createQuery(String filter, User user) {
        // quotes in folder names are doubled to keep the SQL literal intact
        return "SELECT * FROM Email WHERE userID = '" + user.getId() + "' AND filterFolder = '" + filter.replace("'", "''") + "'";
    }


    /**
     * Called back by Gmail when its token needs refreshing; the token is stored only when it
     * belongs to this task's user, but is returned to the caller either way, null included.
     */
    @Override
    public String onRefreshToken(String email) {
        String newToken = AppUtils.updateToken(email);
        if (user != null && newToken != null && email.equalsIgnoreCase(user.getEmail())) {
            user.setPass(newToken);
            AppUtils.updatePass(user);
        }
        return newToken;
    }

    public ScheduleTask setListener(OnScheduleListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnScheduleListener {

        void onLoadNewMessageFinished(ArrayList<MessageView> listMessageViews);

        void onNewEmail(MessageView message);

        /**
         * isDeleted true means the server no longer has the message; false means its flags
         * changed.
         */
        void onUpdateMessage(MessageView message, boolean isDeleted);

        void onLoadSize(User user, String currentFolder, long newCount);

        void onRefreshed();

        boolean isPause();

    }


    private interface OnDone {
        void finished();
    }

    /**
     * Builds a Handler on the main looper for each post; a null OnDone is skipped when the post
     * runs.
     */
    public void runOnMainThread(final OnDone listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.finished();
                }

            }
        });
    }

}
