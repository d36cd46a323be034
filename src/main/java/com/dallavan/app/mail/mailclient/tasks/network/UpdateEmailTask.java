/*
 * Reloads one message after the server reports it changed, and pushes the result to the UI and the
 * local database. run opens a fresh connection, refreshing the Gmail token first. It takes the
 * message number from the MessageChangedEvent and loads that message from the filter folder with
 * LoadEmailTask.getItem. It then posts the item to the listener on the main thread and submits an
 * UpdateDbTask on the SQL thread. The connection is unregistered in every case once the work is
 * done.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import android.os.Handler;
import android.os.Looper;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.RunnableWrapper;
import com.dallavan.app.mail.mailclient.tasks.db.SQLThread;
import com.dallavan.app.mail.mailclient.tasks.db.UpdateDbTask;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Flog;

import javax.mail.event.MessageChangedEvent;

public class UpdateEmailTask extends RunnableWrapper implements Gmail.RefreshTokenListener {

    private MessageChangedEvent messageChangedEvent = null;
    private UpdateEmailListener listener = null;
    /**
     * Name of the folder the changed message is looked up in.
     */
    private String filter = "";
    private User user = null;

    public interface UpdateEmailListener {
        void OnUpdateSuccess(MessageView messageView);

        void OnError(Exception e);
    }

    public UpdateEmailTask setListener(UpdateEmailListener listener) {
        this.listener = listener;
        return this;
    }

    public UpdateEmailTask(User user, MessageChangedEvent event, String filter) {
        this.user = user;
        messageChangedEvent = event;
        this.filter = filter;
    }

    @Override
    public void run() {
        super.run();
        // Without an event or a user, the task ends silently, with no listener callback.
        if (messageChangedEvent == null || user == null)
            return;
        Mail mail = null;
        try {
            mail = user.getMail();
            if (mail instanceof Gmail) {
                ((Gmail) mail).setListener(this);
                String pass = AppUtils.updateToken(user.getEmail());
                if (pass != null) {
                    user.setPass(pass);
                }
            }
            mail = mail.newConnect();
            UserWrapper.addNewConnection(user, mail);
            // The event's message number is used to fetch the message again over the new
            // connection.
            MessageView item = LoadEmailTask.getItem(messageChangedEvent.getMessage().getMessageNumber(), mail, user, filter);
            // The UI is told before the database write is submitted, so the listener may see the
            // item before it is stored.
            updateToUI(item);
            updateToDB(item);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                // Unlike success, errors reach the listener on the worker thread running this
                // task, not on the main thread.
                listener.OnError(e);
            }
        } finally {
            UserWrapper.removeConnection(user, mail);
        }

        Flog.d("close task : UpdateEmailTask");
    }

    private void updateToDB(MessageView item) {
        SQLThread.serviceSQL.submit(new UpdateDbTask(item));
    }

    private void updateToUI(final MessageView item) {
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.OnUpdateSuccess(item);
                        }
                    }
                });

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
}
