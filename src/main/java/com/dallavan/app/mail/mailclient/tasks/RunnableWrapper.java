package com.dallavan.app.mail.mailclient.tasks;

/**
 * Base for background jobs: run only lowers the priority of the thread it runs on.
 */
public abstract class RunnableWrapper implements Runnable {


    /**
     * The thread that last ran this job, which shutDown interrupts.
     */
    private volatile Thread thread = null;

    public RunnableWrapper() {

    }

    public RunnableWrapper setPriority(int priority) {
        // Affects only the calling thread, so call it from inside the worker.
        android.os.Process.setThreadPriority(priority);

        return this;
    }

    @Override
    public void run() {
        thread = Thread.currentThread();
        setPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * Records the thread now doing this job's work, or null once it is done. A job on a shared
     * pool clears it, so a later shutDown never interrupts a thread that has moved on.
     */
    protected void setWorker(Thread worker) {
        thread = worker;
    }

    public void shutDown() {
        Thread worker = thread;
        if (worker != null) worker.interrupt();
    }
}
