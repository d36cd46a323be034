/*
 * Calls OnReload every three minutes on its own lowest-priority thread until setRun(false) is
 * called. The callback runs on this thread, not the main one.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import android.os.Process;

import com.dallavan.app.mail.mailclient.utils.Flog;

public class AutoReloadNewEmail implements Runnable {
    private static final String TAG = AutoReloadNewEmail.class.getSimpleName();

    private boolean isRun = true;
    /**
     * 3 × 60 × 1000 = 180000 ms between reloads.
     */
    private static final long TIME_OUT=3L*60L*1000L;
    private AutoReloadListener listenerReload = null;

    public AutoReloadNewEmail setListener(AutoReloadListener listener) {
        this.listenerReload = listener;
        return this;
    }

    /**
     * The change is seen only when the loop next checks isRun, after the current sleep ends, so
     * stopping can take up to three minutes.
     */
    public void setRun(boolean run) {
        isRun = run;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
        while(isRun) {
            try {
                Thread.sleep(TIME_OUT);
                Flog.d(TAG,"auto reload new Email :"+TIME_OUT);
                if(listenerReload != null)
                    listenerReload.OnReload();


            } catch (Exception e) {
                // An interrupt during the sleep is printed and the loop carries on, so only
                // setRun(false) ends it.
                e.printStackTrace();
            }
        }
    }
    public interface AutoReloadListener
    {
        void OnReload();

    }
}
