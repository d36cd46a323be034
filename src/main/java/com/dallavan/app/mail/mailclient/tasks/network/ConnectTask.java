/*
 * Opens a fresh connection for a user, stores it on the user and in UserWrapper, announces the new
 * connect state and then disconnects. The announcement is an android.os.Message carrying the user
 * id; it goes to all activities and, for a binding connect, also to the application event bus. A
 * failed binding connect is handed to AppUtils.addToErrorTask.
 */
package com.dallavan.app.mail.mailclient.tasks.network;

import android.os.Bundle;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.RunnableWrapper;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;

public class ConnectTask extends RunnableWrapper implements Gmail.RefreshTokenListener {
    private User user = null;
    private static final String TAG =ConnectTask.class.getSimpleName();
    private boolean isBinding = false;
    /**
     * Bundle key under which the user id travels in the connect-state message.
     */
    public static final String STRING_USER_ID = "email.connect.task";

    public ConnectTask(User user,boolean isBinding) {
        this.user = user;
        this.isBinding = isBinding;
    }

    @Override
    public String onRefreshToken(String email) {
        String pass = AppUtils.updateToken(email);
        // The new token is stored only for this task's own user, matched by email ignoring case,
        // but it is returned for any address.
        if(user != null && pass!=null && email.equalsIgnoreCase(user.getEmail()))
        {
            user.setPass(pass);
            AppUtils.updatePass(user);
        }
        return pass;
    }

    @Override
    public void run() {
        super.run();
        try {
            //gmail
            Mail mail = user.getMail();
            if(mail instanceof Gmail) {
                ((Gmail)mail).setListener(this);
                String pass = AppUtils.updateToken(user.getEmail());
                if(pass != null)
                    user.setPass(pass);
            }
            mail = mail.newConnect();
            user.setMail(mail);
            UserWrapper.addNewConnection(user, mail);
            android.os.Message msg = new android.os.Message();
            Bundle bundle = new Bundle();
            bundle.putLong(STRING_USER_ID, user.getId());
            msg.setData(bundle);
            msg.what = Contants.INT_UPDATE_CONNECT_STATE;
            AppUtils.postAllActivity(msg);
            if(isBinding) {
                AppUtils.postMessenger(MainApplication.applicationEventBus, msg);
            }
            // The connection is closed once the state is posted, after it was already stored on
            // the user and in UserWrapper.
            mail.disconnect();
        } catch (Exception e) {
            // A NullPointerException, such as from a user with no mail object, ends the task
            // silently, with no error task even when binding.
            if(e instanceof NullPointerException)
                return;
            e.printStackTrace();
            if(isBinding) {
                AppUtils.addToErrorTask(this);
            }
        }
    }
}
