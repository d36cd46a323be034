/*
 * Checks connectivity every five seconds and passes each result to the listener until
 * setStop(true) is called. The sleep comes before the first check, so the first report arrives
 * about five seconds after start.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import com.dallavan.app.mail.mailclient.tasks.RunnableWrapper;
import com.dallavan.app.mail.mailclient.utils.AppUtils;

public class InternetInterruptTask extends RunnableWrapper{
    private InternetListener listener = null;
    private boolean isStop = false;
    /**
     * Milliseconds between checks.
     */
    private final static long MAX_TIME =5000;
    public InternetInterruptTask setListener(InternetListener listener) {
        this.listener = listener;
        return this;
    }

    public void setStop(boolean stop) {
        isStop = stop;
    }

    @Override
    public void run() {
        while (true) {
            if(isStop) return;
            try {
                // An interrupt during the sleep is swallowed, and the loop goes on to check and
                // report.
                Thread.sleep(MAX_TIME);
            } catch (Exception e) {
            }
            if (listener != null) {
                listener.onInternetStatus(AppUtils.isOnline());
            }
        }
    }
    public interface InternetListener {
        void onInternetStatus(boolean status);
    }
}
