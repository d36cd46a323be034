/*
 * Keeps an IMAP folder in IDLE so new-message events reach a MessageCountAdapter, reopening the
 * folder each time idle returns. run() loops while isRun is set. A failed open is retried after a
 * ten-second wait. setRun stores the flag and interrupts the thread that run() recorded, so a
 * pending idle or sleep can end. Once the loop exits, the Mail connection is disconnected.
 */
package com.dallavan.app.mail.lib_mail;

import com.sun.mail.imap.IMAPFolder;

import javax.mail.Folder;
import javax.mail.event.MessageCountAdapter;

public class BindingListener implements Runnable {
    private final static String TAG = BindingListener.class.getSimpleName();
    private static final long MAX_SLEEP = 10 * 1000;
    private volatile boolean isRun = true;
    /**
     * Recorded by run() so setRun, called from another thread, knows which thread to interrupt.
     */
    private volatile Thread thread = null;
    private Mail mail;
    private IMAPFolder inbox = null;
    private MessageCountAdapter callback;
    private String filter;

    public BindingListener(String filter, MessageCountAdapter callback, Mail mail) {
        this.filter = filter;
        this.callback = callback;
        this.mail = mail;
        LibFlog.d(TAG, "start Binding : " + filter);
    }


    public void setRun(boolean isRun) {
        this.isRun = isRun;
        if (thread != null) thread.interrupt();
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public void run() {
        thread = Thread.currentThread();
        while (isRun) {

            try {
                inbox = (IMAPFolder) mail.openFolder(filter, Folder.READ_WRITE);
                inbox.addMessageCountListener(callback);
                LibFlog.d(TAG, "idle start : " + filter);
                inbox.idle();
                LibFlog.d(TAG, "idle complete");


            } catch (Exception e) {
                // An InterruptedException ends the loop, and any other failure waits MAX_SLEEP and
                // retries the open. Interrupting the sleep itself also ends the loop.
                if (e instanceof InterruptedException) {
                    e.printStackTrace();
                    break;
                }
                try {
                    Thread.sleep(MAX_SLEEP);
                    continue;
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    break;
                }
            }
            try {
                // Runs after each idle return, so the folder is expunged and closed before the
                // next pass reopens it.
                if (inbox != null && inbox.isOpen()) {
                    inbox.expunge();
                    inbox.close(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Reached only after the loop ends, by a cleared flag or an interrupt.
        if (mail != null) {
            try {
                mail.disconnect();
            } catch (MailException e) {
                e.printStackTrace();
            }
        }
        LibFlog.d(TAG, "close Binding : " + filter);
    }
}
