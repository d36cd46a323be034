/*
 * Turns the broadcast into an application event: the intent's extras are copied onto a Message
 * tagged INT_DELETE_NOTIFICATION and posted on MainApplication.applicationEventBus, where a
 * subscriber does the real work.
 */
package com.dallavan.app.mail.mailclient.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.Flog;

/**
 * Receiver called when the notification gets deleted.
 */
public class DeleteNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = DeleteNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Flog.d(TAG, "remove Notification");
        // A broadcast without extras gives null here, and the message is then posted carrying no
        // data.
        Bundle bundle = intent.getExtras();
        Message message = new Message();
        message.setData(bundle);
        message.what = Contants.INT_DELETE_NOTIFICATION;
        MainApplication.applicationEventBus.post(message);
    }
}
