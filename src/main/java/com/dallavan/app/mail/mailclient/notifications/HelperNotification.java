/*
 * Builds the notification for a new message. Tapping it opens EmailActivity with the message, and
 * dismissing it tells DeleteNotificationReceiver the notification id. The builder subclass carries
 * that id and the message so the caller can read them back before posting. The builder posts on
 * the channel whose id is GROUP_KEY_WORK_EMAIL, so on API 26 and later a channel with that id must
 * first be created through createChannel.
 */
package com.dallavan.app.mail.mailclient.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.activities.EmailActivity;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.receivers.DeleteNotificationReceiver;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;

public class HelperNotification extends NotificationCompat.Builder {

    private int id;
    private MessageView messageView;
    /**
     * Shared by every call and incremented before each use: the first call uses 11 for opening and
     * 12 for deleting. It starts again at 10 when the process restarts.
     */
    private static int requestCode = 10;
    public static String GROUP_KEY_WORK_EMAIL = "com.android.example.WORK_EMAIL.1242332";

    public HelperNotification(Context context, String channelId, int id, MessageView view) {
        super(context, channelId);
        this.id = id;
        this.messageView = view;
    }

    public int getId() {
        return id;
    }

    public MessageView getMessageView() {
        return messageView;
    }

    public static HelperNotification buildNotification(Context context, MessageView messageView, int id) {
        Intent openIntent = new Intent(context, EmailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("MailFragment.Selected.Mail", messageView);
        bundle.putInt("id.notification", id);
        bundle.putInt("close.app", Contants.INT_CLOSE_APP);

        openIntent.putExtras(bundle);
        // A fresh request code keeps FLAG_UPDATE_CURRENT from replacing the extras held by an
        // earlier notification's open intent.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                context,
                ++requestCode,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent deleteNotificationIntent = new Intent(context, DeleteNotificationReceiver.class);
        deleteNotificationIntent.putExtra("id.notification", id);
        PendingIntent deleteNotification = PendingIntent.getBroadcast(
                context,
                ++requestCode,
                deleteNotificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        HelperNotification builder = new HelperNotification(context, GROUP_KEY_WORK_EMAIL, id, messageView);
        // The title is the sender as returned by AppUtils.parseFrom, and the text is the message
        // title. All notifications share one group so the system can bundle them.
        builder.setContentTitle(AppUtils.parseFrom(messageView.getFrom(), 0))
                .setContentText(messageView.getTitle())
                .setContentIntent(openPendingIntent)
                .setGroup(GROUP_KEY_WORK_EMAIL)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setDeleteIntent(deleteNotification);
        return builder;
    }

    /**
     * On API 26 and later, registers a channel whose name equals its id, at default importance
     * when vibrate is true and low importance otherwise. On older versions it does nothing.
     */
    public static void createChannel(Context context, String channelID, boolean vibrate) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = null;
            if (vibrate) {
                notificationChannel = new NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_DEFAULT);
            } else {
                notificationChannel = new NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_LOW);
            }
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }

        }
    }
}
