/*
 * Relays a re-download broadcast to MainApplication.applicationEventBus: the intent's extras, null
 * included, become the data of a Message tagged INT_REDOWNLOAD_FILE, and a bus subscriber acts on
 * it.
 */
package com.dallavan.app.mail.mailclient.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.utils.Contants;

public class ReDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Message message = new Message();
        Bundle bundle = intent.getExtras();
        message.setData(bundle);
        message.what = Contants.INT_REDOWNLOAD_FILE;
        MainApplication.applicationEventBus.post(message);
    }
}
