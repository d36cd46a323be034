/*
 * Runs a query for a single message and hands the result to a listener, wrapping every failure in
 * ReadDbException. With no listener or no query, run returns at once, since there would be nowhere
 * to deliver a result.
 */
package com.dallavan.app.mail.mailclient.tasks.db;

import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.SQLUtils;

public class ReadDbTask implements Runnable{
    private String query;
    private ReadDbListener listener = null;
    /**
     * The logged tag is the listener interface's simple name, ReadDbListener, not this class's
     * name.
     */
    private static final String TAG = ReadDbTask.ReadDbListener.class.getSimpleName();
    public ReadDbTask(String query) {
        this.query = query;
    }

    public ReadDbTask setListener(ReadDbListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void run() {
        if(listener == null || query == null) return;
        try {
            Flog.d(TAG,"query : "+query);
            MessageView view = SQLUtils.getItem(query);
            // A missing row, or a view whose position is -1, counts as a failed read, so OnSuccess
            // only sees a view with a real position.
            if(view == null || view.getPos() == -1) throw new Exception("Email Not Accept");
            listener.OnSuccess(view);
        } catch (Exception e) {
            listener.OnError(new ReadDbException(e));
        }
    }
    public interface ReadDbListener
    {
        void OnSuccess(MessageView view);
        void OnError(ReadDbException e);
    }
    public class ReadDbException extends Exception
    {
        public ReadDbException(Throwable ex)
        {
            super(ex);
        }
    }
}
