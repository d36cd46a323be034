/*
 * Checks the notifications for mail that arrives after the app's screens are closed.
 * loggedInThenClosed logs in, waits for the inbox, then closes the screens. arrives delivers a
 * message to the server and waits until a notification whose text is that subject is posted. The
 * tests fire a notification's content and delete intents and read what is posted through
 * Robolectric's shadow of the NotificationManager.
 */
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
    /**
     * Robolectric's manager; shadowOf(notifications).getAllNotifications() lists what the app has
     * posted and not yet dismissed.
     */
    private final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        MailServers.reset();
        MailServers.deliver(MailServers.ALICE, "INBOX", "Dave <dave@example.com>", "Quarterly report", "The figures are attached.");
    }

    /** Logged in with the inbox listed, then the app's screens closed. */
    private void loggedInThenClosed() {
        MainActivity main = TestUser.loggedIn(host, MailServers.ALICE);
        assertTrue(host.until(() -> Host.texts(main).contains("Quarterly report"), 30000));
        // Closing the screens leaves only background work to notice new mail; the extra second
        // lets the app settle before any delivery.
        host.close();
        host.run(1000);
    }

    /** A mail arrives in the inbox; its notification, once posted. */
    private Notification arrives(String from, String subject, String body) throws Exception {
        MailServers.deliver(MailServers.ALICE, "INBOX", from, subject, body);
        // The notification is looked up again after the wait, because the lambda's result is only
        // a boolean.
        assertTrue(host.until(() -> notification(subject) != null, 30000));
        return notification(subject);
    }

    @Test
    public void newMailWithTheScreensClosedIsNotifiedOpensFromTheNotificationAndIsDismissed() throws Exception {
        loggedInThenClosed();
        Notification posted = arrives("Frank <frank@example.com>", "Train tickets", "Booked for Monday.");
        // Firing the content intent has to open EmailActivity showing the new message.
        posted.contentIntent.send();
        assertTrue(host.until(() -> host.top() instanceof EmailActivity, 10000));
        assertTrue(host.until(() -> Host.texts(host.top()).contains("Train tickets"), 10000));

        posted.deleteIntent.send();
        // Dismissing the only notification must leave nothing posted, including any group entry.
        assertTrue(host.until(() -> shadowOf(notifications).getAllNotifications().isEmpty(), 5000));
    }

    @Test
    public void aNewMailAfterOneIsDismissedShowsBesideTheOthersAndTheLastDismissalClearsTheGroup() throws Exception {
        loggedInThenClosed();
        Notification first = arrives("Frank <frank@example.com>", "Train tickets", "Booked for Monday.");
        arrives("Gus <gus@example.com>", "Dinner", "At eight.");
        first.deleteIntent.send();
        // The dismissed notification disappears while "Dinner" is kept.
        assertTrue(host.until(() -> notification("Train tickets") == null, 5000));

        arrives("Hal <hal@example.com>", "Fresh news", "Hot off the press.");
        // A new arrival after a dismissal must not replace the notifications still shown.
        assertTrue(notification("Dinner") != null);
        notification("Dinner").deleteIntent.send();
        notification("Fresh news").deleteIntent.send();
        // Once the last one is dismissed nothing may remain, so the group goes too.
        assertTrue(host.until(() -> shadowOf(notifications).getAllNotifications().isEmpty(), 5000));
    }

    /**
     * Matches the notification's text exactly against the subject, not its title; returns the
     * first match, or null if none, and skips notifications without text.
     */
    private Notification notification(String subject) {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (text != null && subject.contentEquals(text)) return n;
        }
        return null;
    }
}
