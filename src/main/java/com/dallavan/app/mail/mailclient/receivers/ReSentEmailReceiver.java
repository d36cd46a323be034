/*
 * Relays a resend broadcast to MainApplication.applicationEventBus as a Message tagged
 * INT_RESENT_EMAIL carrying the intent's extras; a broadcast with no extras is dropped before
 * anything is posted.
 */
package com.dallavan.app.mail.mailclient.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.utils.Contants;

public class ReSentEmailReceiver extends BroadcastReceiver {
    private static final String TAG = ReSentEmailReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() == null) return;
        Message message = new Message();
        message.what = Contants.INT_RESENT_EMAIL;
        message.setData(intent.getExtras());
        MainApplication.applicationEventBus.post(message);
    }
}
