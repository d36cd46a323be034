/*
 * Sends a composed message over a fresh connection and reports the outcome on the Android main
 * thread. run refreshes the Gmail token when needed and loads the original message when one is
 * set. It then calls Mail.send with the recipients, attachments and credentials. A plain send
 * reports success at once, with a sound and a vibration. A sent draft is first deleted from the
 * server through DeleteTask; OnUpdate then removes its database row before the same success path
 * runs. Mail and authentication failures refresh the token and queue the task again while online,
 * up to a fixed number of attempts.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.lib_mail.MailException;
import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.activities.NewMessageActivity;
import com.dallavan.app.mail.mailclient.model.ItemSendWrapper;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.RunnableWrapper;
import com.dallavan.app.mail.mailclient.tasks.db.DeleteDbTask;
import com.dallavan.app.mail.mailclient.tasks.db.SQLThread;
import com.dallavan.app.mail.mailclient.utils.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;

public class SendEmailTask extends RunnableWrapper implements Gmail.RefreshTokenListener,
        DeleteTask.DeleteListener {
    private User user;
    private ItemSendWrapper item;

    public SendEmailTask(ItemSendWrapper item, User user) {
        this.item = item;
        this.user = user;
    }

    /**
     * Returns null when no view is given or when fetching throws. Callers treat a null with a
     * non-null view as failure. SaveDraftTask uses this too.
     */
    public static Message loadLastEmail(Mail mail, MessageView messageView) {
        if (messageView == null)
            return null;
        try {
            return mail.getAllInformation(messageView.getPos(), messageView.getFilter());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * When true, mEmail is the draft being sent and is passed to DeleteTask after the send.
     */
    private boolean isDraft = false;

    public SendEmailTask setDraft(boolean draft) {
        isDraft = draft;
        return this;
    }

    private SendEmailListener listener = null;

    public interface SendEmailListener {
        void OnSuccess(boolean success);

        void OnError(Exception e);
    }

    public SendEmailTask setListener(SendEmailListener listener) {
        this.listener = listener;
        return this;
    }

    private MessageView mEmail = null;

    public SendEmailTask setEmail(MessageView email) {
        mEmail = email;
        return this;
    }

    private static final int INT_MAX_ERROR = 3;
    /**
     * Starts at -1, so the first failure makes it 0. With ++count <= INT_MAX_ERROR, failures one
     * through four queue the task again and the fifth is reported, five runs in all.
     */
    private int count = -1;

    @Override
    public void run() {
        super.run();
        Mail mail = null;
        try {
            if (item == null || user == null)
                throw new Exception("No Email");
            mail = user.getMail();
            if (mail == null)
                throw new Exception("No Mail Box");
            if (mail instanceof Gmail) {
                ((Gmail) mail).setListener(this);
                String pass = AppUtils.updateToken(user.getEmail());
                if (pass != null) {
                    user.setPass(pass);
                }
            }
            mail = mail.newConnect();
            UserWrapper.addNewConnection(user, mail);
            Message lastMessage = loadLastEmail(mail, mEmail);
            // Throwing AuthenticationFailedException sends a missing original into the
            // token-refresh retry path below.
            if (mEmail != null && lastMessage == null)
                throw new AuthenticationFailedException();

            ArrayList<String> toList = item.recipients.get(Message.RecipientType.TO);
            ArrayList<String> ccList = item.recipients.get(Message.RecipientType.CC);
            ArrayList<String> bccList = item.recipients.get(Message.RecipientType.BCC);
            String toStrings[] = toList.toArray(new String[toList.size()]);
            String[] ccStrings = ccList.toArray(new String[ccList.size()]);
            String[] bccStrings = bccList.toArray(new String[bccList.size()]);
            String[] removeFiles = item.removeFiles;
            mail.send(toStrings, ccStrings, bccStrings,
                    NewMessageActivity.getFile(item.paths),
                    item.subject, item.text, item.content, user.getEmail(), user.getPass(),
                    lastMessage, removeFiles, isDraft);

            // For a draft, success is reported later from OnUpdate, after the server copy and then
            // the local row are deleted.
            if (isDraft) {
                ArrayList<MessageView> messageViews = new ArrayList<>();
                messageViews.add(mEmail);
                Executors.newSingleThreadExecutor().submit(new DeleteTask(messageViews, user, mEmail.getFilter()).setListener(SendEmailTask.this));
            } else {
                // The listener and the notification run on the main looper, since run executes on
                // a worker thread.
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnSuccess(true);
                                }
                                updateNotification();
                            }
                        });
            }

        } catch (Exception e) {

            boolean retry = false;
            if (e instanceof MailException || e instanceof AuthenticationFailedException) {
                // The token is refreshed before any retry, so the next attempt can use it. When
                // offline, or after too many attempts, the error is reported instead.
                onRefreshToken(user.getEmail());
                if (AppUtils.isOnline() && (++count) <= INT_MAX_ERROR) {
                    AppUtils.addToErrorTask(this);
                    retry = true;
                }
            }

            if (!retry) {
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnError(new SendEmailException(e));
                                }
                            }
                        });
            }
        } finally {
            UserWrapper.removeConnection(user, mail);
        }

        // Runs after every attempt, whether it succeeded, failed or was queued again.
        AppUtils.updateTaskID();
    }

    private void updateNotification() {
        MainApplication application = MainApplication.getInstance();
        AppUtils.soundClick(application, R.raw.sent);
        // Plays the sent sound, then vibrates for 500 ms. Android O and later use VibrationEffect;
        // older versions use vibrate(long). With no vibrator, there is only the sound.
        Vibrator vibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(500);
        }
    }

    public class SendEmailException extends Exception {
        public SendEmailException(String s) {
            super(s);
        }

        public SendEmailException(Throwable throwable) {
            super(throwable);
        }
    }

    @Override
    public String onRefreshToken(String email) {
        String pass = AppUtils.updateToken(email);
        if (user != null && pass != null && email.equalsIgnoreCase(user.getEmail())) {
            user.setPass(pass);
            AppUtils.updatePass(user);
        }
        return pass;
    }

    @Override
    public void OnSuccess(ArrayList<MessageView> messageViews, User user, String filter, NetworkTask.TAG tag) {
    }

    @Override
    public void OnError(NetworkTask.NetworkException exception) {

    }

    @Override
    public void OnUpdate(MessageView messageView, User user, String filter, NetworkTask.TAG tag) {
        // DeleteTask reports a deleted draft here. The local row is deleted on the SQL thread, and
        // success is posted only after that succeeds. A database error is not passed on.
        SQLThread.serviceSQL.submit(new DeleteDbTask(messageView).setListener(new DeleteDbTask.DeleteListener() {
            @Override
            public void OnSuccess(MessageView messageView) {
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnSuccess(true);
                                }
                                updateNotification();
                            }
                        });
            }

            @Override
            public void OnError(Exception e) {
            }
        }));

    }
}
