/*
 * Opens a connection for a user and binds a message-count adapter to one folder, so new mail
 * reaches the adapter through a listener thread that the mail library returns. run registers the
 * connection either as an extra connection or as the user's main mail, depending on setBackground,
 * and keeps the listener thread. unBinding undoes this: it interrupts the kept threads, unbinds
 * the adapter and drops the connection from UserWrapper.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.RunnableWrapper;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Flog;

import java.util.ArrayList;

import javax.mail.event.MessageCountAdapter;

public class BindingTask extends RunnableWrapper implements Gmail.RefreshTokenListener {
    private static final String TAG = BindingTask.class.getSimpleName();
    private User user = null;
    private String filter = "Inbox";
    private MessageCountAdapter adapter = null;
    private Mail mail = null;
    private boolean isBackground = false;
    private boolean unbound = true;
    private ArrayList<Thread> threads = new ArrayList<>();

    public BindingTask(User user, String filter, MessageCountAdapter adapter) {
        this.user = user;
        this.filter = filter;
        this.adapter = adapter;
    }

    public BindingTask setBackground(boolean background) {
        isBackground = background;
        return this;
    }

    /**
     * Lets a caller find the task bound for a given user id; with no user, it never matches.
     */
    public boolean contain(long id) {
        if(user == null) return false;
        return (user.getId() == id);
    }

    @Override
    public void run() {
        // Recording the worker lets shutDown reach this thread while it connects; the worker is
        // cleared again once binding ends.
        setWorker(Thread.currentThread());
        try {
            mail = user.getMail();
            if(mail instanceof Gmail)
            {
                ((Gmail)mail).setListener(this);
                String pass = AppUtils.updateToken(user.getEmail());
                if(pass != null)
                    user.setPass(pass);
            }
            mail = mail.newConnect();
            if(isBackground)
                UserWrapper.addNewConnection(user, mail);
            else
                UserWrapper.setMainMail(user,mail);
            Flog.d(TAG,"STEP 1");
            Thread thread = mail.bindListener(filter,adapter);
            threads.add(thread);
            unbound = false;
        } catch (Exception e) {
            Flog.d(TAG,"bindingtask exception="+e.getMessage());
            e.printStackTrace();
        }
        // The pool thread goes on to other tasks, which unBinding must not interrupt.
        setWorker(null);
    }

    public void unBinding() {
        Flog.d(TAG,"STEP 2");
        unbound = true;
        Flog.d(TAG,"mailbinding="+mail);
        // mail is still null when run never ran or got no mail object from the user, and then
        // there is nothing to unbind or remove.
        if(mail ==null) return;
        shutDown();
        // Threads are interrupted newest first, and the list is then cleared, so a second
        // unBinding finds no threads to interrupt.
        for(int i= threads.size()-1; i >=0; i--) {
            Thread thread = threads.get(i);
            if(thread != null)
                thread.interrupt();
        }
        threads.clear();
        mail.unbindListener(filter,adapter);
        UserWrapper.removeConnection(user,mail);
    }

    @Override
    public String onRefreshToken(String email) {
        String pass = AppUtils.updateToken(email);
        if(user != null && pass!=null && email.equalsIgnoreCase(user.getEmail()))
        {
            user.setPass(pass);
            AppUtils.updatePass(user);
        }
        return pass;
    }
}
