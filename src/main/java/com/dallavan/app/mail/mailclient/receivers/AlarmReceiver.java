package com.dallavan.app.mail.mailclient.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallavan.app.mail.mailclient.service.LoadingService;
import com.dallavan.app.mail.mailclient.utils.Flog;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Flog.d("ssss : ");
        // Each alarm starts LoadingService. Only the context is checked; the intent's contents are
        // ignored.
        if (context != null)
            context.startService(new Intent(context, LoadingService.class));
    }
}
