/*
 * Tracks the mail connections open for one account, and offers static helpers that find the
 * account in MainApplication's list by id and add, remove or clear its connections. listConnection
 * is shared state guarded by lock; clearConnection empties it on a background thread, so a caller
 * learns it is done only through UserListener. mainMail sits outside that list and is disconnected
 * separately by disAllConnection. The static add and remove helpers are synchronized on the class,
 * so they run one at a time with each other but not with setMainMail or clearBox.
 */
package com.dallavan.app.mail.mailclient.model;

import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.lib_mail.MailException;
import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.utils.Flog;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class UserWrapper extends User {
    /**
     * Set through the static setMainMail and read on the thread started by disAllConnection, with
     * no lock or volatile.
     */
    public Mail mainMail = null;
    private static final String TAG = UserWrapper.class.getSimpleName();
    private final ArrayList<Mail> listConnection = new ArrayList<>();
    private ExecutorService main = Executors.newCachedThreadPool();
    private UserListener listener = null;
    /**
     * Guards listConnection in addNewConnection, removeConnection and the clearConnection thread.
     */
    private final Object lock = new Object();
    private BlockingQueue<Mail> queue = new ArrayBlockingQueue<>(1024);

    /**
     * Copies each field from the given user; folders is assigned by reference, so both objects
     * share the same folders object. If setMail throws, the trace is printed and the wrapper is
     * still built without that value.
     */
    public UserWrapper(User user) {
        super(user.getEmail(), user.getPass());
        this.setConfig(user.getConfig());
        this.setId(user.getId());
        this.folders = user.folders;
        this.setPhotoUrl(user.getPhotoUrl());
        this.setUser(user.getUser());
        this.setType(user.getType());
        try {
            this.setMail(user.getMail());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public UserWrapper(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    public UserWrapper setListener(UserListener listener) {
        this.listener = listener;
        return this;
    }

    public UserWrapper(String userName, String password) {
        super(userName, password);
    }

    public UserWrapper addNewConnection(Mail mail) {
        // The same lock as clearConnection's thread, which walks and empties this list.
        synchronized (lock) {
            listConnection.add(mail);
        }
        return this;
    }

    /**
     * clearConnection returns at once, and mainMail is disconnected on a second thread, so the two
     * disconnects may finish in either order.
     */
    public void disAllConnection() {
        this.clearConnection(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mainMail != null) {
                    try {
                        mainMail.disconnect();
                    } catch (MailException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Disconnects before removing. If disconnect fails, disconnectionMail throws a
     * RuntimeException out of the synchronized block, the mail stays in the list and the exception
     * reaches the caller.
     */
    public UserWrapper removeConnection(Mail mail) {
        synchronized (lock) {
            if (listConnection.contains(mail)) {
                disconnectionMail(mail);
                try {
                    listConnection.remove(mail);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return this;
    }

    private void disconnectionMail(Mail mail) {
        try {
            mail.disconnect();
        } catch (MailException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The parameter shadows the listener field, so only the listener passed here is called, on the
     * background thread and while lock is still held.
     */
    public UserWrapper clearConnection(UserListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (lock) {
                    // Walks from the end so remove(i) never shifts an entry not yet visited; with
                    // 3 entries it visits 2, 1, 0. Null entries are skipped and stay in the list.
                    // An entry whose disconnect throws is also kept, because remove comes after
                    // disconnect.
                    for (int i = listConnection.size() - 1; i >= 0; i--) {
                        try {
                            Mail mail = listConnection.get(i);
                            if (mail != null) {
                                mail.disconnect();
                                listConnection.remove(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (listener != null) {
                        listener.OnClearAllConnection();
                    }
                }


            }
        }).start();
        return this;
    }

    public interface UserListener {
        void OnClearAllConnection();
    }

    /**
     * Matches accounts by id and stops at the first match. If no account matches, the mail is not
     * tracked at all. The size is logged before the add.
     */
    public static synchronized void addNewConnection(User user, Mail mail) {
        ArrayList<UserWrapper> list = MainApplication.getInstance().getListAccounts();
        for (UserWrapper item : list) {
            if (item.getId() == user.getId()) {
                boxSize(item, "add");
                item.addNewConnection(mail);
                break;
            }
        }
    }

    public static synchronized void removeConnection(User user, Mail mail) {
        ArrayList<UserWrapper> list = MainApplication.getInstance().getListAccounts();
        for (UserWrapper item : list) {
            // Here the size is logged after the removal, so it shows the new count.
            if (item.getId() == user.getId()) {
                item.removeConnection(mail);
                boxSize(item, "remove");
                break;
            }
        }
    }

    /**
     * Not synchronized. It sets mainMail on the first account with a matching id and does nothing
     * if none matches.
     */
    public static void setMainMail(User user, Mail mail) {
        ArrayList<UserWrapper> list = MainApplication.getInstance().getListAccounts();
        for (UserWrapper item : list) {
            if (item.getId() == user.getId()) {
                item.mainMail = mail;
                break;
            }
        }
    }

    /**
     * Starts one clearing thread per account and returns before any of them finishes.
     */
    public static void clearBox() {
        ArrayList<UserWrapper> list = MainApplication.getInstance().getListAccounts();
        for (UserWrapper item : list) {
            item.clearConnection(null);
        }
    }

    public static void boxSize(UserWrapper model, String message) {
        // The message and size are joined without a space: for an add with 2 connections the log
        // reads "boxSize : add2".
        Flog.d(TAG, "boxSize : " + message + model.listConnection.size());
    }
}
