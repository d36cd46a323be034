/*
 * Builds the notification for a new message, coloured to match the selected theme. createChannel
 * registers its channel and silences it. Callers read the id and message back from the builder
 * before posting.
 */
package com.dallavan.app.mail.mailclient.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.activities.EmailActivity;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.receivers.DeleteNotificationReceiver;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.app.mail.mailclient.utils.UXUtils;

/**
 * Same flow as HelperNotification, but with its own group key, and its request codes are the
 * notification's id. It is also tinted with the app colour.
 */
public class NewMessageNotification extends NotificationCompat.Builder {

    private int id;
    /**
     * Distinct from HelperNotification's key, so these notifications are grouped apart from that
     * class's.
     */
    public static String GROUP_KEY_WORK_EMAIL = "com.android.example.WORK_EMAIL.test113";

    private MessageView messageView = null;

    public NewMessageNotification(Context context, String channelId, int id, MessageView messageView) {
        super(context, channelId);
        this.id = id;
        this.messageView = messageView;
    }


    public int getId() {
        return id;
    }

    public MessageView getMessageView() {
        return messageView;
    }

    public static NewMessageNotification buildNotification(Context context, MessageView messageView, int id) {
        // Open the right mail activity when the user clicks on the notification
        Intent openIntent = new Intent(context, EmailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("MailFragment.Selected.Mail", messageView);
        bundle.putInt("id.notification", id);
        bundle.putInt("close.app", Contants.INT_CLOSE_APP);
        openIntent.putExtras(bundle);
        // The request code is the id, as the notification's own is 100 + id: one that takes a shown
        // notification's id replaces it, so the open and delete intents of every shown one keep
        // their own extras, also after the process is killed (a counter started again then).
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                context,
                id,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent deleteNotificationIntent = new Intent(context, DeleteNotificationReceiver.class);
        deleteNotificationIntent.putExtra("id.notification", id);
        PendingIntent deleteNotification = PendingIntent.getBroadcast(
                context,
                id,
                deleteNotificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NewMessageNotification builder = new NewMessageNotification(context, GROUP_KEY_WORK_EMAIL, id, messageView);
        // theme style 1 is the night theme
        boolean isNightTheme = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;
        int color = UXUtils.getColorApp(context);
        if (isNightTheme)
            color = Color.WHITE;
        builder.setContentTitle(AppUtils.parseFrom(messageView.getFrom(), 0))
                .setContentText(messageView.getTitle())
                .setContentIntent(openPendingIntent)
                .setGroup(GROUP_KEY_WORK_EMAIL)
                .setAutoCancel(true)
                .setColor(color)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setDeleteIntent(deleteNotification);
        return builder;
    }

    /**
     * The existing channel is looked up first. A failed lookup is printed and treated as no
     * channel.
     */
    public static void createChannel(Context context, String channelID, boolean vibrate) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel currentNotificationChannel = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null) {
                try {
                    currentNotificationChannel = notificationManager.getNotificationChannel(channelID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel;
            if (vibrate) {
                // When vibrate is true, an already registered channel is reused. Either way its
                // sound is cleared before registering, so a default-importance channel still plays
                // no sound.
                if (currentNotificationChannel != null)
                    notificationChannel = currentNotificationChannel;
                else
                    notificationChannel = new NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setSound(null, null);
            } else {
                // Without vibrate, a new low-importance channel object is always built, even if
                // one is already registered.
                notificationChannel = new NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_LOW);
            }
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }

        }
    }
}
