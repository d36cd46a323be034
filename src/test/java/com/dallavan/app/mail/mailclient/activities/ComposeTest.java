/*
 * Tests of the composer that each log in as ALICE through TestUser, tap the inbox's send icon to
 * reach NewMessageActivity, fill its fields and act on it, letting the app run with host.run and
 * polling with host.until. Results are read on the test servers through MailServers (sent
 * messages, the Drafts folder) and on Robolectric shadows (toasts, dialogs, notifications,
 * vibrator). The attach icon's outgoing intent is taken from host.outside and answered with
 * receiveResult, standing in for the file picker.
 */
package com.dallavan.app.mail.mailclient.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.app.mail.MailServers;
import com.dallavan.app.mail.mailclient.Host;
import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.TestUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.pchmn.materialchips.ChipsInput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Store;

import jakarta.mail.internet.MimeMessage;

/** Composing from the inbox's send button, on input typed into the composer's fields. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own Host.
     */
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        MailServers.reset();
    }

    /**
     * A fresh login as ALICE, then the composer opened from that inbox.
     */
    private NewMessageActivity compose() {
        return compose(TestUser.loggedIn(host, MailServers.ALICE));
    }

    /**
     * The assert fails the test if no composer comes to the top within 5 s, so the cast only runs
     * on a NewMessageActivity.
     */
    private NewMessageActivity compose(MainActivity main) {
        TestUser.tap(main, R.id.iv_send);
        assertTrue(host.until(() -> host.top() instanceof NewMessageActivity, 5000));
        return (NewMessageActivity) host.top();
    }

    /**
     * The To field is a ChipsInput, not one of the EditTexts TestUser.type casts to, so the text
     * goes into the ChipsInput's own edit text.
     */
    private static void typeTo(Activity compose, String address) {
        ((ChipsInput) compose.findViewById(R.id.ed_to_value)).getEditText().setText(address);
    }

    @Test
    public void sendsWithAnAttachment() throws Exception {
        // Bob's mail must be listed in the inbox before the composer opens; typing "bo" must then
        // offer a row reading "Bob" under the To field, which is tapped.
        MailServers.deliver(MailServers.ALICE, "INBOX", "Bob <bob@example.com>", "Agenda", "See you");
        MainActivity main = TestUser.loggedIn(host, MailServers.ALICE);
        assertTrue(host.until(() -> Host.texts(main).contains("Agenda"), 30000));
        NewMessageActivity compose = compose(main);
        typeTo(compose, "bo");
        // Gives the composer time to show its suggestion row before it is tapped.
        host.run(400);
        TestUser.tapText(compose.findViewById(R.id.ed_to_value), "Bob");
        TestUser.type(compose, R.id.ed_subject, "Minutes");
        TestUser.type(compose, R.id.ed_content, "Here are the minutes.");
        host.run(400);

        TestUser.tap(compose, R.id.iv_attach);
        host.run(400);
        // Its content "Item one" is looked for later in the raw sent message.
        File file = Files.createTempFile("minutes", ".txt").toFile();
        Files.write(file.toPath(), "Item one".getBytes());
        // The last intent the app sent out is taken as the picker's, and answered with this file's
        // Uri as a picker would.
        Intent picker = host.outside.get(host.outside.size() - 1);
        shadowOf(compose).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        host.run(500);
        assertTrue(Host.texts(compose).contains(file.getName()));

        // a second file, whose remove icon is tapped twice before the list is laid out again
        TestUser.tap(compose, R.id.iv_attach);
        host.run(400);
        File extra = Files.createTempFile("extra", ".txt").toFile();
        shadowOf(compose).receiveResult(host.outside.get(host.outside.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(extra)));
        host.run(500);
        RecyclerView files = compose.findViewById(R.id.rcv_files);
        // findContainingItemView climbs from the text view to the RecyclerView row holding it,
        // whose own close icon is then tapped.
        View chip = files.findContainingItemView(TestUser.find(files, extra.getName()));
        chip.findViewById(R.id.iv_close).performClick();
        chip.findViewById(R.id.iv_close).performClick();
        host.run(500);
        // The double tap must remove only the extra file; the first attachment stays on screen
        // and, below, in the sent message.
        assertFalse(Host.texts(compose).contains(extra.getName()));
        assertTrue(Host.texts(compose).contains(file.getName()));

        TestUser.tap(compose, R.id.iv_send);
        // Polls the SMTP server for up to 20 s until exactly one message has arrived.
        assertTrue(host.until(() -> MailServers.sent().length == 1, 20000));
        MimeMessage sent = MailServers.sent()[0];
        assertEquals("Minutes", sent.getSubject());
        // Tapping the "Bob" row must have filled in MailServers.BOB as the address.
        assertEquals(MailServers.BOB, sent.getAllRecipients()[0].toString());
        // The whole raw message as text, so body, file name and file content are each checked with
        // contains.
        String raw = GreenMailUtil.getWholeMessage(sent);
        assertTrue(raw.contains("Here are the minutes."));
        assertTrue(raw.contains(file.getName()));
        assertTrue(raw.contains("Item one"));
        assertFalse(raw.contains(extra.getName()));
        // The success toast is the two strings joined by a space, e.g. "Send successful" if those
        // are their values.
        assertTrue(host.until(() -> (compose.getString(R.string.send) + " " + compose.getString(R.string.successful))
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(500, shadowOf((Vibrator) compose.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void refusesToSendToAMalformedAddress() {
        // "bob@example" must be refused before anything is sent: an alert with the invalid-address
        // message, the composer kept open, and no mail on the server.
        NewMessageActivity compose = compose();
        typeTo(compose, "bob@example");
        TestUser.type(compose, R.id.ed_subject, "Minutes");
        host.run(400);
        TestUser.tap(compose, R.id.iv_send);
        host.run(2000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(compose.getString(R.string.one_or_more_of_the_recipients_you_provided_does_not_have_a_valid_email_address),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(compose.isFinishing());
        assertEquals(0, MailServers.sent().length);
    }

    @Test
    public void savesADraftAndReopensItFromTheDrafts() throws Exception {
        NewMessageActivity compose = compose();
        // The screen just below the composer in host.screens() is taken as the inbox it was opened
        // from.
        MainActivity main = (MainActivity) host.screens().get(host.screens().size() - 2);
        typeTo(compose, MailServers.BOB);
        TestUser.type(compose, R.id.ed_subject, "Plans");
        TestUser.type(compose, R.id.ed_content, "Half done");
        host.run(400);
        // Back asks whether to keep the draft; its positive button is the one expected to save it
        // to the server's Drafts folder.
        TestUser.tap(compose, R.id.iv_back);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A separate IMAP store as ALICE, used to count Drafts and read the subject, closed before
        // the app goes on.
        Store store = MailServers.store(MailServers.ALICE);
        assertTrue(host.until(() -> drafts(store) == 1, 20000));
        assertEquals("Plans", MailServers.messages(store, "Drafts")[0].getSubject());
        store.close();

        // Opens the drawer, then picks the Drafts folder by its localized label.
        TestUser.tap(main, R.id.iv_navigator);
        TestUser.tapFolder(host, main.getString(R.string.draft));
        assertTrue(host.until(() -> Host.texts(main).contains("Plans"), 20000));
        host.run(400);
        TestUser.tapText(main, "Plans");
        // Tapping the draft must open a new composer, not bring back the first one.
        assertTrue(host.until(() -> host.top() instanceof NewMessageActivity && host.top() != compose, 20000));
        List<String> texts = Host.texts(host.top());
        // The screen's texts are the failure message, so a miss shows what was there.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(MailServers.BOB, "Plans", "Half done")));
    }

    @Test
    public void sharedTextAndFileOpenTheComposerFilledIn() throws Exception {
        // Logs in first so there is an account for the shared content.
        TestUser.loggedIn(host, MailServers.ALICE);
        // Not a real provider: the content resolver's shadow is told to return three bytes for
        // this Uri.
        Uri photo = Uri.parse("content://com.example.gallery/photos/7");
        shadowOf(host.top().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        Intent share = new Intent(Intent.ACTION_SEND).setClass(host.top(), NewMessageActivity.class)
                .setType("image/jpeg").putExtra(Intent.EXTRA_TEXT, "Look at this: 1+1 at 100%")
                .putExtra(Intent.EXTRA_STREAM, photo);
        // Android's startActivity copies EXTRA_STREAM into ClipData for ACTION_SEND; done by hand
        // here since the intent is launched through Host.
        share.migrateExtraStreamToClipData(host.top());
        NewMessageActivity compose = host.launch(share);
        host.run(500);
        List<String> texts = Host.texts(compose);
        // "3 B" is the size of the three registered bytes; the shared text comes back with a
        // newline added.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Look at this: 1+1 at 100%\n", "attachment", "3 B")));
    }

    @Test
    public void linksInTheBodyAreSentAsLinks() throws Exception {
        NewMessageActivity compose = compose();
        typeTo(compose, MailServers.BOB);
        TestUser.type(compose, R.id.ed_subject, "Links");
        // The same URL twice, plus a longer one starting with it and holding "$1", which a regex
        // replacement would read as a group reference; each must become its own link exactly as
        // typed.
        TestUser.type(compose, R.id.ed_content, "See http://example.com/a and http://example.com/a/$1 or http://example.com/a again");
        host.run(400);
        TestUser.tap(compose, R.id.iv_send);
        assertTrue(host.until(() -> MailServers.sent().length == 1, 20000));
        String a = "<a href=\"http://example.com/a\">http://example.com/a</a>";
        String raw = GreenMailUtil.getWholeMessage(MailServers.sent()[0]);
        assertTrue(raw, raw.contains("See " + a + " and <a href=\"http://example.com/a/$1\">http://example.com/a/$1</a> or " + a + " again"));
    }

    @Test
    public void aSendThatFailedOfflineIsResentFromItsNotification() throws Exception {
        NewMessageActivity compose = compose();
        typeTo(compose, MailServers.BOB);
        TestUser.type(compose, R.id.ed_subject, "Later");
        host.run(400);
        // The property's value is kept, set to "1" for the failing send, and put back in the
        // finally block so later tests see the old value.
        String online = System.getProperty("mailclient.online.port");
        System.setProperty("mailclient.online.port", "1");
        MailServers.smtp(false);
        try {
            TestUser.tap(compose, R.id.iv_send);
            NotificationManager notifications = (NotificationManager) compose.getSystemService(Context.NOTIFICATION_SERVICE);
            // The failed send must leave exactly one notification, whose text is R.string.resent,
            // and nothing on the server.
            assertTrue(host.until(() -> shadowOf(notifications).getAllNotifications().size() == 1, 20000));
            Notification failed = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals(compose.getString(R.string.resent), shadowOf(failed).getContentText());
            assertEquals(0, MailServers.sent().length);
            // The account keeps its password for the re-send (a Google token refresh that finds
            // none leaves it as it was).
            assertEquals(MailServers.PASSWORD, MainApplication.getInstance().getCurrentAccount().getPass());

            // The SMTP server and the property are back before the notification's contentIntent is
            // sent, so the re-send can reach the server.
            MailServers.smtp(true);
            System.setProperty("mailclient.online.port", online);
            failed.contentIntent.send();
            assertTrue(host.until(() -> MailServers.sent().length == 1, 20000));
            assertEquals("Later", MailServers.sent()[0].getSubject());
        } finally {
            System.setProperty("mailclient.online.port", online);
            MailServers.smtp(true);
        }
    }

    /**
     * Wraps the checked MessagingException in an unchecked one, so the count can be read inside
     * the until condition.
     */
    private static int drafts(Store store) {
        try {
            return store.getFolder("Drafts").getMessageCount();
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }
}
