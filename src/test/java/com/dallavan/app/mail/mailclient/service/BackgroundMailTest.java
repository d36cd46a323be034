package com.dallavan.app.mail.mailclient.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.dallavan.app.mail.MailServers;
import com.dallavan.app.mail.mailclient.Host;
import com.dallavan.app.mail.mailclient.TestUser;
import com.dallavan.app.mail.mailclient.activities.EmailActivity;
import com.dallavan.app.mail.mailclient.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Mail that arrives while the app's screens are closed. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundMailTest {
    private final Host host = new Host();
    private final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        MailServers.reset();
        MailServers.deliver(MailServers.ALICE, "INBOX", "Dave <dave@example.com>", "Quarterly report", "The figures are attached.");
    }

    @Test
    public void newMailWithTheScreensClosedIsNotifiedOpensFromTheNotificationAndIsDismissed() throws Exception {
        MainActivity main = TestUser.loggedIn(host, MailServers.ALICE);
        assertTrue(host.until(() -> Host.texts(main).contains("Quarterly report"), 30000));
        host.close();
        host.run(1000);

        MailServers.deliver(MailServers.ALICE, "INBOX", "Frank <frank@example.com>", "Train tickets", "Booked for Monday.");
        assertTrue(host.until(() -> notification("Train tickets") != null, 30000));
        Notification posted = notification("Train tickets");
        posted.contentIntent.send();
        assertTrue(host.until(() -> host.top() instanceof EmailActivity, 10000));
        assertTrue(host.until(() -> Host.texts(host.top()).contains("Train tickets"), 10000));

        posted.deleteIntent.send();
        assertTrue(host.until(() -> shadowOf(notifications).getAllNotifications().isEmpty(), 5000));
    }

    private Notification notification(String subject) {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (text != null && subject.contentEquals(text)) return n;
        }
        return null;
    }
}
