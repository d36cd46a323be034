/*
 * Pulls the selected message out of an Intent's extras, where it is stored as a Serializable
 * MessageView under "MailFragment.Selected.Mail", and passes it to an optional listener, or passes
 * the exception if the read or cast fails.
 */
package com.dallavan.app.mail.mailclient.tasks;

import android.content.Intent;
import android.os.Bundle;

import com.dallavan.app.mail.mailclient.model.MessageView;

public class LoadDataBindingTask implements Runnable {
    private Intent intent;
    private MessageView mEmail = null;
    private OnBindingDataListener listener = null;

    public LoadDataBindingTask(Intent intent) {
        this.intent = intent;
    }

    public LoadDataBindingTask setListener(OnBindingDataListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Missing or empty extras end the run with no callback at all; extras lacking the key give
     * OnSuccess(null), since getSerializable returns null for an absent key.
     */
    @Override
    public void run() {
        Bundle arguments = intent.getExtras();
        if (arguments == null || arguments.isEmpty())
            return;
        try {
            mEmail = (MessageView) arguments.getSerializable("MailFragment.Selected.Mail");
            if (listener != null) listener.OnSuccess(mEmail);
        } catch (Exception e) {
            if (listener != null) listener.OnError(e);
        }
    }

    public interface OnBindingDataListener {
        void OnSuccess(MessageView messageView);

        void OnError(Exception e);
    }

}
