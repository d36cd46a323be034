/*
 * Shows and updates a progress notification for a single attachment download.
 * showStickyNotification must run first, because it creates mNotifyManager and mBuilder, which
 * updateNotification and downloadComplete reuse. Every call posts under the same id, so each one
 * replaces the previous state. Passing ERROR to updateNotification turns the notification into a
 * tap-to-retry item that broadcasts the data needed to download again.
 */
package com.dallavan.app.mail.mailclient.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.utils.Flog;

import java.util.Random;

public class DownloadNotification extends Notification {
    private static final String TAG = DownloadNotification.class.getSimpleName();
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;
    Context mContext;
    int id;
    private String file = null;
    private MessageView view = null;
    private User user = null;

    /**
     * Sentinel value that callers pass to updateNotification instead of a percentage.
     */
    public static final int ERROR = -1;
    public static final String STRING_ACTION_REDOWNLOAD = "action.redownload";

    public DownloadNotification(Context context, User user, MessageView view, String file) {
        this.mContext = context;
        // The sum is computed as a long and then cast, so it wraps to the low 32 bits. For
        // example, 2,000,000,000 + 500,000,000 = 2,500,000,000 becomes -1,794,967,296.
        id = (int) ((System.currentTimeMillis() / 1000L) + new Random().nextInt());
        this.file = file;
        this.user = user;
        this.view = view;
    }

    public String getFile() {
        return file;
    }

    public DownloadNotification showStickyNotification() {
        // The channel id and name are the class name plus a fixed suffix, so every download shares
        // one channel.
        String NOTIFICATION_CHANNEL_ID = TAG + "12312";
        String channelName = TAG + "12312";

        mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            // Low importance with no sound keeps the repeated progress updates silent.
            mChannel.setSound(null, null);
            mNotifyManager.createNotificationChannel(mChannel);
        }
        mBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID);
        String fileName = file + " " + mContext.getString(R.string.downloading);
        mBuilder.setContentTitle(fileName)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker(fileName)
                .setOngoing(true)
                .setContentText(file)
                .setAutoCancel(false);
        mNotifyManager.notify(id, mBuilder.build());
        return this;

    }

    /**
     * Expects percent in 0 to 100, matching the progress maximum of 100. For example, 40 shows
     * "40%" with the bar at 40 of 100. It fails with a NullPointerException if
     * showStickyNotification was never called.
     */
    public DownloadNotification updateNotification(int percent) {
        Flog.d(TAG, "percent :" + percent);
        if (percent == ERROR) {
            Intent intentSync = new Intent(STRING_ACTION_REDOWNLOAD);
            // Only this app's own receiver (registered by LoadingService) gets the retry.
            intentSync.setPackage(mContext.getPackageName());
            // The user id, the message and the file name are what a retry receiver needs to start
            // the same download again.
            intentSync.putExtra("email.connect.task", user.getId());
            intentSync.putExtra("MailFragment.Selected.Mail", view);
            intentSync.putExtra("email.file.attach", file);
            // The notification id is used as the request code, so each download gets its own
            // PendingIntent. Otherwise, FLAG_UPDATE_CURRENT would overwrite the extras of another
            // download's retry intent.
            PendingIntent phendingIntent = PendingIntent.getBroadcast(
                    mContext,
                    id, intentSync, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentText(mContext.getString(R.string.error_download) + " : " + file)
                    .setContentTitle(mContext.getString(R.string.cancel_download))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(phendingIntent)
                    .setProgress(0, 0, false)
                    .setOngoing(false)
                    .setAutoCancel(true);
            mNotifyManager.notify(id, mBuilder.build());
            return this;
        }
        String fileName = file + " " + mContext.getString(R.string.downloading);
        mBuilder.setContentTitle(fileName)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentText(percent + "%")
                .setProgress(100, percent, false)
                .setAutoCancel(false);
        mNotifyManager.notify(id, mBuilder.build());
        return this;
    }

    public DownloadNotification downloadComplete(PendingIntent pendingIntent, String path) {
        // Removes the ongoing notification and then posts the finished one under the same id, now
        // dismissable and opening pendingIntent when tapped.
        mNotifyManager.cancel(id);
        mBuilder.setContentText(path)
                .setContentTitle(mContext.getString(R.string.download_complete))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        mNotifyManager.notify(id, mBuilder.build());

        return this;

    }
}
