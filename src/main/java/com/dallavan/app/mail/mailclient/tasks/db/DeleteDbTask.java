/*
 * Deletes one message's row from the database when run, and reports the result to an optional
 * listener. A null view is not skipped; it is reported to the listener as an error.
 */
package com.dallavan.app.mail.mailclient.tasks.db;

import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.utils.SQLUtils;

public class DeleteDbTask implements Runnable{
    private MessageView view;
    private DeleteListener listener = null;

    public DeleteDbTask(MessageView view) {
        this.view = view;
    }

    public DeleteDbTask setListener(DeleteListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void run() {
        try {
            if (view == null) throw new Exception("No Email");
            // The success callback fires only if the delete returns without throwing. Any
            // exception, including the one for a null view, goes to OnError instead.
            SQLUtils.deleteMessage(view);
            if(listener !=null) listener.OnSuccess(view);
        } catch (Exception e) {
            if(listener != null) listener.OnError(e);
        }
    }
    public interface DeleteListener
    {
        void OnSuccess(MessageView view);
        void OnError(Exception e);
    }
}
