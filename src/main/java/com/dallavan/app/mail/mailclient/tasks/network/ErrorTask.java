/*
 * Holds failed tasks and replays them once the network is up. The constructor starts an
 * InternetInterruptTask on its own thread, and that task reports connectivity through
 * onInternetStatus. run takes tasks from the queue one at a time and, while the last reported
 * state is offline, waits on lock until an online report notifies it. It then hands each task to a
 * shared replay executor. lastState is read and written only while holding lock.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import com.dallavan.app.mail.mailclient.utils.Flog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ErrorTask implements Runnable, InternetInterruptTask.InternetListener {
    private static final String TAG = "ErrorTask";
    private BlockingQueue<Runnable> queue = null;
    private final Object lock = new Object();
    private boolean lastState = false;
    /**
     * Static, so all instances share one thread, and replayed tasks run one at a time in
     * submission order.
     */
    private static final ExecutorService replayExecutor = Executors.newSingleThreadExecutor();

    public ErrorTask(BlockingQueue<Runnable> taskQueue) {
        queue = taskQueue;
        ExecutorService internetMonitor = Executors.newSingleThreadExecutor();
        internetMonitor.execute(new InternetInterruptTask().setListener(this));
    }


    @Override
    public void run() {
        while (true) {
            try {
                if (queue == null) return;
                Runnable task = queue.take();
                if (task == null) return;
                synchronized (lock) {
                    // wait releases lock, which lets onInternetStatus enter and call notify.
                    if (!lastState) lock.wait();
                    replayExecutor.submit(task);
                    Flog.d(TAG,"recallErrorTask");
                }
            } catch (Exception ex) {
                // After any failure the loop goes on, on its own thread, but only if tasks are
                // still queued; on the replay executor it would take the thread the tasks need.
                if (queue == null || queue.isEmpty()) return;
            }
        }
    }

    @Override
    public void onInternetStatus(boolean status) {
        synchronized (lock) {
            if (status) {
                // notify is sent only for an online report, but lastState is updated on every
                // report.
                lock.notify();
            }
            lastState = status;
        }
    }
}
