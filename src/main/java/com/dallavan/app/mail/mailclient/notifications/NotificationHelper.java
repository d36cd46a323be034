/*
 * Builds the error notification shown when an email could not be sent. Tapping it broadcasts a
 * resend request, limited to this app, that carries the failed send item, the message and the user
 * id. The builder posts on a channel named after the package plus "test_send", and the caller must
 * create that channel and post the notification.
 */
package com.dallavan.app.mail.mailclient.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.model.ItemSendWrapper;
import com.dallavan.app.mail.mailclient.model.MessageView;

public class NotificationHelper {

    private static String GROUP_KEY_WORK_EMAIL = "com.android.example.WORK_EMAIL";
    public static final String STRING_ACTION_RE_SENT = "action.resent.email";
    /**
     * This counter is separate from HelperNotification's, though both start at 10. It is
     * incremented before use, so the first resend intent gets 11.
     */
    private static int requestCode = 10;

    public static NotificationCompat.Builder buildReSentNotification(Context context, ItemSendWrapper mailToResent, int userId, MessageView messageView) {
        Intent intent = new Intent(STRING_ACTION_RE_SENT);
        // Only this app's own receiver gets the failed send.
        intent.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("MailFragment.Selected.Mail", mailToResent);
        bundle.putSerializable("NEW.MESSAGE", messageView);
        bundle.putInt("userID", userId);
        intent.putExtras(bundle);
        // A new request code per call keeps each failed send's extras. Otherwise
        // FLAG_UPDATE_CURRENT would overwrite the extras of an earlier pending resend.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ++requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Built with the application context. Tapping the notification sends the resend broadcast
        // and also cancels the notification through auto-cancel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), context.getPackageName() + "test_send");
        builder.setContentTitle(context.getString(R.string.error))
                .setContentText(context.getString(R.string.resent))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher);
        return builder;
    }
}
