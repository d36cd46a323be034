/*
 * Drives the mail client under Robolectric against the test mail servers. setUp delivers one
 * message with a text body and a packing.txt attachment to Alice's inbox. Each test opens that
 * message by tapping its subject in the list, then checks what the read screen shows and what its
 * actions change on the server or send out of the app. The helpers share the one Host: tapText
 * clicks by visible text, body reads the HTML last loaded into a web view, notice and confirm wait
 * for a notification or dialog, and onServer inspects a server folder.
 */
package com.dallavan.app.mail.mailclient.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.dallavan.app.mail.MailServers;
import com.dallavan.app.mail.mailclient.Host;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.TestUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** Reading a message opened from the inbox list, its attachment and its actions, against the test mail servers. */
@RunWith(RobolectricTestRunner.class)
public class ReadTest {
    /**
     * The subject does double duty: it finds the message's row in the list, and onServer compares
     * it on the server.
     */
    private static final String SUBJECT = "Trip photos";
    /**
     * JUnit builds a new instance for each test, so each test gets its own Host.
     */
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        // Server state is cleared first so each test starts with exactly the one message delivered
        // below, which onServer's count of one depends on.
        MailServers.reset();
        // A session with empty properties is enough because the message is only built here and
        // then handed to MailServers.deliver.
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        // A bare address with no personal name, which is why the read screen is expected to show
        // the address itself.
        m.setFrom(new InternetAddress("carol@example.com"));
        m.setRecipient(Message.RecipientType.TO, new InternetAddress(MailServers.ALICE, "Alice"));
        m.setSubject(SUBJECT);
        MimeBodyPart text = new MimeBodyPart();
        text.setText("See the list for the trip.");
        // The second part carries a file name and the attachment disposition, so it is listed as
        // packing.txt, and its text is what the downloaded file is compared against.
        MimeBodyPart file = new MimeBodyPart();
        file.setText("Tent, boots, map.");
        file.setFileName("packing.txt");
        file.setDisposition(MimeBodyPart.ATTACHMENT);
        // MimeMultipart defaults to multipart/mixed; the text part comes first as the body and the
        // file part second.
        m.setContent(new MimeMultipart(text, file));
        MailServers.deliver(MailServers.ALICE, "INBOX", m);
    }

    /** Logged in, taps the message's row in the inbox and waits for its body. */
    private EmailActivity open() {
        TestUser.loggedIn(host, MailServers.ALICE);
        // tapText returns false until the subject is shown, so until retries the whole tap rather
        // than tapping once and hoping.
        assertTrue(host.until(() -> tapText(host.top().getWindow().getDecorView(), SUBJECT), 30000));
        // The screen change alone is not enough; the body text in the web view shows the message
        // content itself was loaded.
        assertTrue(host.until(() -> host.top() instanceof EmailActivity
                && body(host.top()).contains("See the list for the trip."), 20000));
        return (EmailActivity) host.top();
    }

    /** The HTML the screen's web view was last given, spaces plain. */
    private static String body(Activity screen) {
        // The shadow records only the latest loadDataWithBaseURL call, so a check always sees the
        // most recent page given to the view.
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) screen.findViewById(R.id.web)).getLastLoadDataWithBaseURL();
        // Before any load there is no data, and the empty result keeps contains checks false
        // instead of throwing. &nbsp; becomes a space so the checks can use ordinary text.
        return data == null ? "" : data.data.replace("&nbsp;", " ");
    }

    /** Taps the nearest clickable view around a shown text; false if no such text is shown. */
    private static boolean tapText(View view, String text) {
        // Views that are not shown are skipped with their whole subtree, so text in a collapsed or
        // hidden section cannot be tapped.
        if (!view.isShown()) return false;
        // contains, not equals: any TextView whose text includes the string matches, which the
        // recipient check relies on with the address in parentheses.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            // Climbs from the matching text through its parents to the first one with a click
            // listener, so a listener set on an enclosing row still fires.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                // performClick's result is returned. A match with no listening ancestor falls
                // through, and the search goes on in later siblings.
                if (v.hasOnClickListeners()) return v.performClick();
            }
        }
        // Depth-first in child order: with duplicate texts, the first shown match in the tree is
        // the one tapped.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Waits for the notification with this title. */
    private Notification notice(String title) {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array carries the match out of the polled lambda, which can only capture
        // effectively final locals.
        Notification[] found = new Notification[1];
        // String.valueOf turns a missing title into the string "null", so notifications without a
        // title are skipped instead of throwing. The first one with a matching title is kept.
        assertTrue(host.until(() -> (found[0] = shadowOf(notifications).getAllNotifications().stream().filter(
                n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                .findFirst().orElse(null)) != null, 20000));
        return found[0];
    }

    /** Waits for a confirmation dialog and taps OK. */
    private void confirm() {
        // isShowing is checked as well, since the latest dialog may be one dismissed earlier in
        // the test.
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Whether the server holds exactly one message in the folder, with this subject and flag (null: any). */
    private static boolean onServer(String folder, Flags.Flag flag) {
        // Any exception counts as false, so a caller's until keeps polling instead of the test
        // erroring out.
        try {
            Store store = MailServers.store(MailServers.ALICE);
            try {
                Message[] messages = MailServers.messages(store, folder);
                // Requires exactly one message in the folder, so extra or duplicate messages fail
                // the check. A null flag skips the flag test.
                return messages.length == 1 && SUBJECT.equals(messages[0].getSubject())
                        && (flag == null || messages[0].isSet(flag));
            } finally {
                // Closed in finally, also after a failed lookup, so repeated polling does not pile
                // up open stores.
                store.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void openingFromTheListShowsTheMessageAndMarksItRead() {
        EmailActivity screen = open();
        // No display name: the header shows the sender's address.
        assertTrue(host.until(() -> Host.texts(screen).containsAll(Arrays.asList(
                SUBJECT, "carol@example.com", "packing.txt")), 5000));
        // SEEN on the server shows that opening the message marked it read there, not only on the
        // screen.
        assertTrue(host.until(() -> onServer("INBOX", Flags.Flag.SEEN), 15000));

        // The recipients expand; tapping one offers to add it to the contacts.
        TestUser.tap(screen, R.id.iv_expanse);
        // Gives the expanded recipient list time to appear, since tapText ignores views that are
        // not shown.
        host.run(300);
        assertTrue(tapText(screen.findViewById(R.id.rcv_to), "(" + MailServers.ALICE + ")"));
        host.run(300);
        // host.outside holds the intents sent out of the app in order, so the last one is the one
        // this tap sent.
        Intent contact = host.outside.get(host.outside.size() - 1);
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals(MailServers.ALICE, contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    }

    @Test
    public void longPressOnAnEmbeddedContentImageShowsTheError() {
        EmailActivity screen = open();
        WebView web = screen.findViewById(R.id.web);
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "content://com.example.gallery/photos/7"));
        // Opening the context menu hands that hit result to the screen; the expected outcome is
        // the error toast.
        web.showContextMenu();
        assertEquals(screen.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingTheAttachmentDownloadsItAndOpensItThroughTheFileProvider() throws Exception {
        EmailActivity screen = open();
        // The tap is retried because the attachment list may fill only after the body has loaded.
        assertTrue(host.until(() -> tapText(screen.findViewById(R.id.rcv_files), "packing.txt"), 5000));
        Notification complete = notice(screen.getString(R.string.download_complete));
        // The download lands under Download/attachments on external storage, keeping its file
        // name.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/attachments/packing.txt");
        assertEquals("Tent, boots, map.", new String(Files.readAllBytes(file.toPath())));

        // Sending the notification's PendingIntent acts as the user tapping the notice.
        complete.contentIntent.send();
        host.run(300);
        Intent view = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is offered as a content URI under the file provider's authority rather than as
        // a file path.
        assertEquals("content://com.dallavan.app.mail.FILE_PROVIDER/external_files/Download/attachments/packing.txt",
                view.getData().toString());
    }

    @Test
    public void aFailedDownloadsRetryNoticeGoesToThisAppAndFetchesTheFile() throws Exception {
        EmailActivity screen = open();
        // a file stands where the attachments folder goes, so the download fails
        File folder = new File(Environment.getExternalStorageDirectory(), "Download/attachments");
        // Download itself must exist, or createNewFile would throw instead of creating the
        // blocking file.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        assertTrue(host.until(() -> tapText(screen.findViewById(R.id.rcv_files), "packing.txt"), 5000));
        Notification failed = notice(screen.getString(R.string.cancel_download));
        // The saved intent names this package, so the retry goes to this app and cannot resolve to
        // another one.
        assertEquals(screen.getPackageName(), shadowOf(failed.contentIntent).getSavedIntent().getPackage());

        // Removing the blocking file before the retry lets the attachments folder be created this
        // time.
        assertTrue(folder.delete());
        failed.contentIntent.send();
        File file = new File(folder, "packing.txt");
        // length is 0 while the file is absent, so this waits for a non-empty file before
        // comparing its whole content.
        assertTrue(host.until(() -> file.length() > 0, 20000));
        assertEquals("Tent, boots, map.", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void deleteMovesTheMessageToTrash() {
        EmailActivity screen = open();
        TestUser.tap(screen, R.id.iv_delete);
        confirm();
        // Any flags are accepted here; only being the single message in Trash matters.
        assertTrue(host.until(() -> onServer("Trash", null), 20000));
        assertTrue(screen.isFinishing());
        // Back in the list, the subject must be gone, so the inbox no longer shows the moved
        // message.
        assertTrue(host.until(() -> host.top() instanceof MainActivity && !Host.texts(host.top()).contains(SUBJECT), 5000));
    }

    @Test
    public void archiveMovesTheMessageToTheArchive() {
        EmailActivity screen = open();
        // The button with id iv_read is the one that archives, and it also asks for confirmation.
        TestUser.tap(screen, R.id.iv_read);
        confirm();
        assertTrue(host.until(() -> onServer("Archive", null), 20000));
    }

    @Test
    public void moveToAFolderChosenInTheMoveDialog() {
        EmailActivity screen = open();
        TestUser.tap(screen, R.id.iv_move);
        // The folder list may arrive late, so the tap on Junk is retried until the dialog shows
        // it.
        assertTrue(host.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && tapText(d.getWindow().getDecorView(), "Junk");
        }, 20000));
        // Choosing the folder opens a second dialog that must be confirmed before the move.
        confirm();
        assertTrue(host.until(() -> onServer("Junk", null), 20000));
    }

    @Test
    public void flagSetsFlaggedOnTheServer() {
        EmailActivity screen = open();
        TestUser.tap(screen, R.id.iv_more);
        // screen.popup is the menu that iv_more opened; its items are matched by their titles.
        MenuBuilder menu = (MenuBuilder) screen.popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // performItemAction runs the item as a tap would; every item titled with the flag
            // string is acted on.
            if (item.getTitle().toString().equals(screen.getString(R.string.flag))) menu.performItemAction(item, 0);
        }
        assertTrue(host.until(() -> onServer("INBOX", Flags.Flag.FLAGGED), 20000));
        // Once the message is flagged, the flag icon on the screen is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_flag).getVisibility());
    }

    @Test
    public void replyOpensTheComposerWithTheQuotedMessage() {
        EmailActivity screen = open();
        TestUser.tap(screen, R.id.iv_reply);
        assertTrue(host.until(() -> host.top() instanceof NewMessageActivity, 5000));
        NewMessageActivity composer = (NewMessageActivity) host.top();
        // Reply puts the sender in the recipients, prefixes the subject with "Re: ", and quotes
        // the original body in the composer's web view.
        assertTrue(host.until(() -> Host.texts(composer).containsAll(Arrays.asList("carol@example.com",
                "Re: " + SUBJECT)) && body(composer).contains("See the list for the trip."), 5000));
        // Only the end of the attribution line is checked: the sender in angle brackets, then the
        // localized wrote string and a colon.
        assertTrue(Host.texts(composer).stream().anyMatch(t -> t.endsWith("<carol@example.com> " + composer.getString(R.string.wrote) + ":")));
    }

    @Test
    public void aFailedFolderListingClosesTheMoveLoadingDialog() throws Exception {
        TestUser.loggedIn(host, MailServers.ALICE);
        // Once the server refuses the account (each refusal 2 to 15 s late), the folder listing that
        // opening the message starts fails while the loading dialog of Move is up.
        Path users = Paths.get("target/mail/users");
        // The original content is kept so the finally block can write it back for later tests.
        String was = new String(Files.readAllBytes(users));
        // Changes Alice's password entry in the server's users file, so her new logins are
        // refused.
        Files.write(users, was.replace(MailServers.ALICE + ":{PLAIN}" + MailServers.PASSWORD, MailServers.ALICE + ":{PLAIN}x").getBytes());
        try {
            // Polls until a fresh connection actually fails; a connection that still succeeds is
            // closed and tried again.
            assertTrue(host.until(() -> {
                try {
                    MailServers.store(MailServers.ALICE).close();
                    return false;
                } catch (Exception refused) {
                    return true;
                }
            }, 20000));
            // Move is tapped as soon as the message is bound, well before the listing fails.
            assertTrue(host.until(() -> tapText(host.top().getWindow().getDecorView(), SUBJECT), 30000));
            // A non-null mEmail means the message is bound to the screen. Move is tapped right
            // then, so the loading dialog is up when the listing fails.
            assertTrue(host.until(() -> host.top() instanceof EmailActivity && ((EmailActivity) host.top()).mEmail != null, 5000));
            EmailActivity screen = (EmailActivity) host.top();
            TestUser.tap(screen, R.id.iv_move);
            Dialog loading = ShadowDialog.getLatestDialog();
            // Tapping Move shows a ProgressDialog at once while the folders load.
            assertTrue(loading instanceof ProgressDialog && loading.isShowing());
            // The test passes only if the failed listing dismisses the loading dialog.
            assertTrue(host.until(() -> !loading.isShowing(), 30000));
        } finally {
            // Restores the users file even when an assertion failed, so later tests can log in.
            Files.write(users, was.getBytes());
        }
    }
}
