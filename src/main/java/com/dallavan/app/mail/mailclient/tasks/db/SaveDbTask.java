/*
 * Inserts one message into the database and then notifies an optional listener. A null view does
 * nothing and calls no callback.
 */
package com.dallavan.app.mail.mailclient.tasks.db;

import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.utils.SQLUtils;

/**
 * 1 task = 1 save to db
 */
public class SaveDbTask implements Runnable{
    private MessageView view;
    private static final String TAG = "SaveDbTask";
    private SaveDBListener listener = null;

    public SaveDbTask(MessageView view) {
        this.view = view;
    }

    public SaveDbTask setListener(SaveDBListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void run() {

        if(view != null) {
            // Nothing is caught here: if the insert throws, OnSaveComplete is skipped and the
            // exception goes to whatever ran the task.
            SQLUtils.insertMessageView(view);
            if(listener != null) listener.OnSaveComplete(view);
        }

    }
    public interface SaveDBListener
    {
        void OnSaveComplete(MessageView view);
    }
}
