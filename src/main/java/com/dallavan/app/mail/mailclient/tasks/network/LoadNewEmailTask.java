/*
 * Checks one folder for messages that arrived after the newest one already stored locally. run
 * queries the local Email table on the shared SQL executor for the stored row with the highest
 * posMessage for this user and folder, and the database task calls back into OnSuccess with that
 * row. OnSuccess connects, finds that message on the server by its UID, and compares its message
 * number with the folder's size: equal means nothing new, otherwise the newer messages are loaded
 * without bodies and announced one by one and then as a batch. setStop may be called from another
 * thread to cancel; it flags the task and interrupts the thread running OnSuccess.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.ProducerTask;
import com.dallavan.app.mail.mailclient.tasks.RunnableWrapper;
import com.dallavan.app.mail.mailclient.tasks.db.ReadDbTask;
import com.dallavan.app.mail.mailclient.tasks.db.SQLThread;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Flog;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessageRemovedException;

public class LoadNewEmailTask extends RunnableWrapper implements LoadEmailTask.LoadEmailListener,
        Gmail.RefreshTokenListener, ReadDbTask.ReadDbListener {
    private static final String TAG = LoadNewEmailTask.class.getSimpleName();

    private NewEmailListener listenerNewEmail = null;
    /**
     * Volatile because setStop writes it from a different thread than the one that reads it in run
     * and OnSuccess.
     */
    private volatile boolean isStop = false;
    private String folder = null;
    private User user = null;
    private int size = -1;
    /**
     * Both executors are created in the constructor and shut down by setStop.
     */
    private ExecutorService service;
    private ExecutorService main;
    /**
     * Bounded to 1024 entries; OnLoadSuccess uses add, which throws IllegalStateException once the
     * queue is full.
     */
    private BlockingQueue<MessageView> queue;

    public LoadNewEmailTask(String folder, User user) {
        service = Executors.newFixedThreadPool(3);
        main = Executors.newSingleThreadExecutor();
        queue = new ArrayBlockingQueue<>(1024);
        this.folder = folder;
        this.user = user;
    }

    public LoadNewEmailTask setListener(NewEmailListener listenerNewEmail) {
        this.listenerNewEmail = listenerNewEmail;
        return this;
    }

    /**
     * Setting the flag alone only prevents a run that has not started yet; the shutdowns and
     * shutDown are what stop work already in progress.
     */
    public LoadNewEmailTask setStop(boolean stop) {
        isStop = stop;
        if (service != null && !main.isShutdown()) {
            service.shutdownNow();
        }
        if (main != null && !main.isShutdown()) {
            main.shutdownNow();
        }
        // Interrupts the thread loading from the server (the one OnSuccess runs on), if any.
        shutDown();
        return this;
    }

    @Override
    public void run() {

        if (isStop) {
            Flog.d(TAG, "close task : " + TAG);
            return;
        }
        // Selects only the single newest stored message, which OnSuccess treats as the boundary
        // between known and new mail.
        String sql = createQuery() + " ORDER BY posMessage DESC LIMIT 1";
        SQLThread.serviceSQL.submit(new ReadDbTask(sql).setListener(this));
    }

    private String createQuery() {
        // single quotes in the folder name are doubled for the SQL string literal
        return "SELECT * FROM Email WHERE userID = '" + user.getId() + "' AND filterFolder = '"
                + String.valueOf(folder).replace("'", "''") + "'";
    }

    @Override
    public void OnLoadSuccess(MessageView email) {
        // The email is queued first, then reported to the NewEmailListener as a new email.
        queue.add(email);
        if (listenerNewEmail != null) listenerNewEmail.onNewEmail(email);
    }

    @Override
    public void OnError(Exception e) {
        Flog.d(TAG, "error :" + e.getMessage());
        if (listenerNewEmail != null) listenerNewEmail.onError(e);
    }

    @Override
    public String onRefreshToken(String email) {
        String accessToken = AppUtils.updateToken(email);
        if (user != null && accessToken != null && email.equalsIgnoreCase(user.getEmail())) {
            user.setPass(accessToken);
            AppUtils.updatePass(user);
        }
        return accessToken;
    }

    public interface NewEmailListener {

        void onStartLoadNewEmail();

        void onRemove(MessageView emailRemove);

        void onNoNewEmail();

        void onNewEmail(MessageView messageView);

        void onNewEmails(ArrayList<MessageView> mails);

        void onError(Exception e);
    }

    /**
     * Callback from ReadDbTask with the newest stored row; the current thread is recorded as the
     * worker so setStop can interrupt it, and cleared again in finally.
     */
    @Override
    public void OnSuccess(MessageView emailHistory) {
        Mail mail = null;
        setWorker(Thread.currentThread());
        try {
            mail = user.getMail();
            if (mail instanceof Gmail) {
                ((Gmail) mail).setListener(this);
                Flog.d(TAG, "email : " + user.getEmail());

                // Unlike LoadEmailTask, a null token leaves the stored password unchanged.
                String pass = AppUtils.updateToken(user.getEmail());
                if (pass != null) {
                    user.setPass(pass);
                }
            }

            mail = mail.newConnect();
            UserWrapper.addNewConnection(user, mail);

            ArrayList<Message> messages = mail.getMessages(folder, false);
            Message messageLast = null;
            try {
                // The stored pos is the IMAP UID, so the message is located by UID; a removed
                // message is reported through onRemove, and the thrown exception then also reaches
                // onError via the outer catch.
                messageLast = mail.getMessageUID(folder, emailHistory.getPos());
            } catch (MessageRemovedException e) {
                if (listenerNewEmail != null) listenerNewEmail.onRemove(emailHistory);
                throw new Exception("NO Email");
            }
            // A missing message counts as removed only while online; offline, the task marks
            // itself stopped instead, and in both cases onError follows.
            if (messageLast == null) {
                if (listenerNewEmail != null && AppUtils.isOnline())
                    listenerNewEmail.onRemove(emailHistory);
                else isStop = true;
                throw new Exception("NO Email");
            }
            // Message numbers run from 1 to the folder size, so if the stored message is number 40
            // and the folder holds 43 messages, the call below receives 41 and 43 as bounds; if it
            // is number 43, onNoNewEmail is sent.
            int currentPos = messageLast.getMessageNumber();
            Flog.d(TAG, "current pos : " + currentPos);
            Flog.d(TAG, "current size : " + messages.size());
            if (currentPos == messages.size()) {
                if (listenerNewEmail != null) listenerNewEmail.onNoNewEmail();
            } else {
                Folder folderMail = mail.openFolder(folder, Folder.READ_WRITE);
                ArrayList<MessageView> newEmail = ProducerTask.getItemsNoBody(currentPos + 1, messages.size(), folderMail, user, folder);
                for (MessageView item : newEmail) {
                    if (listenerNewEmail != null) listenerNewEmail.onNewEmail(item);
                }
                // Each new message is announced individually before the whole list is delivered
                // once.
                if (listenerNewEmail != null) listenerNewEmail.onNewEmails(newEmail);
            }
        } catch (Exception e) {
            // Every failure inside OnSuccess, including the deliberate "NO Email" exceptions, ends
            // up here.
            if (listenerNewEmail != null) listenerNewEmail.onError(e);
        } finally {
            UserWrapper.removeConnection(user, mail);
            setWorker(null);
        }
        Flog.d(TAG, "close task : " + TAG);
    }

    @Override
    public void OnError(ReadDbTask.ReadDbException e) {
        if (listenerNewEmail != null) listenerNewEmail.onError(e);
    }

    /**
     * Required by LoadEmailListener; nothing happens when a single email load reports a removal.
     */
    @Override
    public void OnEmailRemoved() {

    }
}
