package com.dallavan.app.mail.mailclient.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dallavan.app.mail.mailclient.service.BackgroundFixedService;
import com.dallavan.app.mail.mailclient.service.LoadingService;
import com.dallavan.app.mail.mailclient.utils.Flog;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Flog.d("ssss : ");
        // Each alarm starts LoadingService. Only the context is checked; the intent's contents are
        // ignored. From Android 8 on, a receiver in the background may only start a foreground
        // service, so it goes through BackgroundFixedService as the application's start does.
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(new Intent(context, BackgroundFixedService.class));
            else
                context.startService(new Intent(context, LoadingService.class));
        }
    }
}
