/*
 * Writes one message's current state back to the database and sends success or the exception to an
 * optional listener. A null view is reported through OnError.
 */
package com.dallavan.app.mail.mailclient.tasks.db;

import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.utils.SQLUtils;

public class UpdateDbTask implements Runnable{
    private MessageView view;
    private UpdateListener listener = null;

    public UpdateDbTask(MessageView view) {
        this.view = view;
    }

    public UpdateDbTask setListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void run() {
        try {
            if (view == null) throw new Exception("No Email");
            SQLUtils.updateMessage(view);
            // OnSuccess carries no view, so the caller must keep its own reference to know which
            // message was saved.
            if(listener !=null) listener.OnSuccess();
        } catch (Exception e) {
            if(listener != null) listener.OnError(e);
        }
    }
    public interface UpdateListener
    {
        void OnSuccess();
        void OnError(Exception e);
    }
}
