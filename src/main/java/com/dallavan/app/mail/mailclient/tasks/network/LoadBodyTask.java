/*
 * Loads one message's content on a new connection and fills in the given MessageView with a short
 * preview, raw text, attachment names and inline parts. run finds the message by the view's filter
 * and position, and getItem reopens the folder to fetch and parse it. On success the filled view
 * goes to onSuccess, and failures go to onError. Failures of the LoadBodyException kind put the
 * task back on the error queue, up to two times. OnStop clears isRun and calls shutDown, and
 * setWorker records the running thread for the length of run.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.lib_mail.MailUtils;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.RunnableWrapper;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.sun.mail.imap.IMAPFolder;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;

public class LoadBodyTask extends RunnableWrapper implements Gmail.RefreshTokenListener {

    private static final String TAG = "LoadBodyTask";
    private User user;
    private MessageView view;
    private Mail mail = null;
    private LoadBodyListener listener = null;
    /**
     * Volatile, so an OnStop call from another thread is seen by run.
     */
    private volatile boolean isRun = true;
    /**
     * Counts retried failures across runs of this same instance, because the instance itself is
     * re-queued.
     */
    private int count = 0;

    public LoadBodyTask(User user, MessageView view) {
        this.user = user;
        this.view = view;
    }

    public LoadBodyTask setListener(LoadBodyListener listener) {
        this.listener = listener;
        return this;
    }

    public void OnStop() {
        isRun = false;
        shutDown();
    }

    @Override
    public void run() {
        // A task stopped before it starts returns with no callback and never records a worker.
        if (!isRun) {
            Flog.d(TAG, "close task : LoadBodyTask");
            return;
        }

        setWorker(Thread.currentThread());
        try {
            if (view == null || user == null) throw new Exception("NO EMAIL");
            mail = user.getMail();
            if (mail instanceof Gmail) {
                ((Gmail) mail).setListener(this);
                String newToken = AppUtils.updateToken(user.getEmail());
                if (newToken != null) {
                    user.setPass(newToken);
                }
            }
            long startTime = System.currentTimeMillis();
            Flog.d(TAG, "start Time connect 1:" + startTime);
            mail = mail.newConnect();
            UserWrapper.addNewConnection(user, mail);
            Message msg = mail.getMessageUID(view.getFilter(), view.getPos());
            if (msg == null) throw new Exception("NO EMAIL");
            // Any Throwable from getItem is mapped here. An interrupt becomes a fresh
            // InterruptedException, which ends the task quietly, and everything else becomes a
            // LoadBodyException, the only kind that is retried.
            try {
                view = getItem(msg.getMessageNumber(), mail, view.getFilter(),view);
            } catch (Throwable exception) {
                if (exception instanceof InterruptedException) {
                    throw new InterruptedException();
                } else
                    throw new LoadBodyException("NO EMAIL");
            }
            // An empty preview is reported as an error but is not retried.
            if (view.getBody().isEmpty()) throw new Exception("NO BODY");
            if (listener != null) listener.onSuccess(view);
            Flog.d(TAG, "end Time Load 2:" + (System.currentTimeMillis() - startTime));
        } catch (Exception exception) {
            // An interrupted task makes no callback and is not retried, though the finally block
            // still runs.
            if (exception instanceof InterruptedException) {
                Flog.d(TAG, "close task : LoadBodyTask");
                return;
            }
            if (listener != null) listener.onError(exception);
            if (exception instanceof LoadBodyException) {
                // Trace: the first failure makes count 1 and re-queues, the second makes it 2 and
                // re-queues, and the third makes it 3 and stops, so there are three attempts in
                // total.
                if (++count < 3) AppUtils.addToErrorTask(this);
            }
        } finally {
            // removeConnection receives whichever mail object is current, which is the account's
            // own one if newConnect failed.
            UserWrapper.removeConnection(user, mail);
            setWorker(null);
        }
    }

    private MessageView getItem(int number, Mail mail, String folderType, MessageView item) throws Throwable {
        // The folder is opened by the view's filter, and the message is taken by the sequence
        // number that run looked up.
        Folder folder = mail.openFolder(folderType, Folder.READ_WRITE);
        Message msg = folder.getMessage(number);

        FetchProfile fp = new FetchProfile();
        // Asks for the whole message in one fetch, before the MailUtils calls below read from it.
        fp.add(IMAPFolder.FetchProfileItem.MESSAGE);
        folder.fetch(new Message[]{msg}, fp);

        long startTime = System.currentTimeMillis();
        Flog.d(TAG, "start Time 1:" + startTime);
        String raw = MailUtils.getText(msg);
        Flog.d(TAG, "end Time 2:" + (System.currentTimeMillis() - startTime));
        String body = MailUtils.getBodyText(raw);
        Flog.d(TAG, "end Time 3:" + (System.currentTimeMillis() - startTime));
        String fileNames = MailUtils.getFilesName(msg);
        Flog.d(TAG, "end Time 4:" + (System.currentTimeMillis() - startTime));
        String inline = MailUtils.getInLine(msg);
        Flog.d(TAG, "end Time 5:" + (System.currentTimeMillis() - startTime));
        // Newlines are removed and the result is cut to its first 100 characters. For example, a
        // 250-character body gives 100 characters and a 40-character body stays at 40.
        String preview = body.replace("\n", "");
        item
                .setBody(preview.substring(0, preview.length() < 100 ? preview.length() : 100))
                .setRaw(raw)
                .setAttaches(MailUtils.hasAttachments(msg))
                .setInLine(inline)
                .setAttaches(fileNames);
        // Closing with false leaves messages marked deleted in this folder as they are.
        folder.close(false);
        return item;
    }


    @Override
    public String onRefreshToken(String email) {
        // The token is always returned; it is only stored and persisted for this task's own user,
        // compared ignoring case.
        String newToken = AppUtils.updateToken(email);
        if (user != null && newToken != null && email.equalsIgnoreCase(user.getEmail())) {
            user.setPass(newToken);
            AppUtils.updatePass(user);
        }
        return newToken;
    }

    public interface LoadBodyListener {
        void onSuccess(MessageView view);

        void onError(Exception exception);
    }

    public class LoadBodyException extends Exception {
        public LoadBodyException(Throwable cause) {
            super("LoadBodyException", cause);
        }

        public LoadBodyException(String text) {
            super(text);
        }
    }
}
