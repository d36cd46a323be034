/*
 * Lets a broadcast start the mail loading work on Android 8 and later. Because it is started
 * through startForegroundService, it must enter the foreground promptly, so onCreate shows a
 * low-importance ongoing notification, starts LoadingService, then leaves the foreground and
 * removes that notification. getNotificationBuilder and prepareChannel supply the builder,
 * creating the channel once on API 26 and up.
 */
package com.dallavan.app.mail.mailclient.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dallavan.app.mail.mailclient.R;

public class BackgroundFixedService extends JobIntentService {
    private static final String TAG = BackgroundFixedService.class.getSimpleName();
    /**
     * Last id passed to startForeground; it is pre-incremented in onCreate, so the first
     * notification uses 10001.
     */
    private int lastShownNotificationId = 10000;

    @Override
    public void onCreate() {
        // startForeground must come first; stopForeground(true) runs only after LoadingService has
        // been started.
        createAndShowForegroundNotification(this, ++lastShownNotificationId);
        startService(new Intent(this, LoadingService.class));
        stopForeground(true);
        super.onCreate();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels the previous notification only when the new id differs from the stored one; from
     * onCreate both are 10001, so nothing is cancelled.
     */
    private void createAndShowForegroundNotification(Service service, int notificationId) {
        NotificationCompat.Builder builder = getNotificationBuilder(service,
                getPackageName() + TAG,
                NotificationManagerCompat.IMPORTANCE_LOW);
        builder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_email)
                .setContentTitle(service.getString(R.string.binding))
                .setContentText(service.getString(R.string.execute_task));

        service.startForeground(notificationId, builder.build());
        if (notificationId != lastShownNotificationId) {
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(lastShownNotificationId);
        }
        lastShownNotificationId = notificationId;
    }

    /**
     * From API 26 the channel is ensured before the builder uses its id, since notifications on a
     * missing channel are not shown; older versions use the channel-less builder.
     */
    public static NotificationCompat.Builder getNotificationBuilder(Context context, String channelId,
                                                                    int importance) {
        final NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel(context, channelId, importance);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        return builder;
    }

    /**
     * Creates the channel only when this id has none, so later name, description or importance
     * values do not alter an existing channel.
     */
    private static void prepareChannel(Context context, String id, int importance) {
        final String appName = context.getString(R.string.app_name);
        String channelDescription = context.getString(R.string.notifications_channel_description);
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null) {
            NotificationChannel channel = nm.getNotificationChannel(id);

            if (channel == null) {
                channel = new NotificationChannel(id, appName, importance);
                channel.setDescription(channelDescription);

                nm.createNotificationChannel(channel);
            }
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

    }
}
