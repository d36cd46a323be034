package com.dallavan.app.mail.mailclient.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dallavan.app.mail.MailServers;
import com.dallavan.app.mail.mailclient.Host;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.TestUser;
import com.dallavan.app.mail.mailclient.base.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import java.util.Collections;
import java.util.Properties;

/** The inbox screen: the drawer's folders and accounts, and the list following the server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        MailServers.reset();
        MailServers.deliver(MailServers.ALICE, "INBOX", "Carol <carol@example.com>", "Lunch on Friday", "Shall we meet at noon?");
        MailServers.deliver(MailServers.ALICE, "INBOX", "Dave <dave@example.com>", "Quarterly report", "The figures are attached.");
        MimeMessage withFile = new MimeMessage(Session.getInstance(new Properties()));
        withFile.setFrom(new InternetAddress("gus@example.com"));
        withFile.setSubject("Holiday photos");
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Here they are.");
        MimeBodyPart file = new MimeBodyPart();
        file.setFileName("beach.txt");
        file.setText("sand and sea");
        parts.addBodyPart(text);
        parts.addBodyPart(file);
        withFile.setContent(parts);
        MailServers.deliver(MailServers.ALICE, "INBOX", withFile);
        MailServers.deliver(MailServers.ALICE, "Trash", "Eve <eve@example.com>", "Old newsletter", "Unsubscribe here.");
        MailServers.deliver(MailServers.BOB, "INBOX", "Frank <frank@example.com>", "Hello Bob", "How are you?");
        MailServers.flag(MailServers.ALICE, "INBOX", 1, Flags.Flag.SEEN);
    }

    private boolean shows(String text) {
        return host.until(() -> Host.texts(host.top()).contains(text), 60000);
    }

    /** Whether the list comes to show the one and not the other. */
    private boolean shows(String text, String notText) {
        return host.until(() -> Host.texts(host.top()).contains(text) && !Host.texts(host.top()).contains(notText), 60000);
    }

    @Test
    public void drawerFoldersListTheirMessages() throws Exception {
        TestUser.loggedIn(host, MailServers.ALICE);
        // the Attachments view lists the cached messages whose body, read for the preview, has a file
        assertTrue(shows("Here they are."));

        TestUser.tapFolder(host, "Trash");
        assertTrue(shows("Old newsletter", "Quarterly report"));
        TestUser.tapFolder(host, "Unread");
        assertTrue(shows("Quarterly report", "Lunch on Friday"));
        TestUser.tapFolder(host, "Attachments");
        assertTrue(shows("Holiday photos", "Quarterly report"));
    }

    @Test
    public void addAnotherAccountThenSwitchBack() throws Exception {
        MainActivity main = TestUser.loggedIn(host, MailServers.ALICE);
        assertTrue(shows("Quarterly report"));

        MainActivity second = TestUser.addedFromTheDrawer(host, main, MailServers.BOB);
        assertTrue(shows("Hello Bob", "Quarterly report"));
        assertEquals(MailServers.BOB, ((TextView) host.top().findViewById(R.id.tv_email)).getText().toString());

        // Settings opened over this screen and closed again: the app's list of open screens
        // keeps this one and lets Settings go
        TestUser.tap(SettingsTest.openSettings(host, second), R.id.iv_back);
        assertTrue(host.until(() -> host.top() == second, 5000));
        assertEquals(Collections.singletonList(second), BaseApplication.list);

        // the account just added is the one bound: its new mail comes in while the list is open
        MailServers.deliver(MailServers.BOB, "INBOX", "Gus <gus@example.com>", "Live for Bob", "Just arrived.");
        assertTrue(shows("Live for Bob"));

        // from its Unread view back to the first account: that one's whole inbox
        TestUser.tapFolder(host, "Unread");
        host.run(400);
        TestUser.tap(host.top(), R.id.logo_sub_one);
        assertTrue(shows("Lunch on Friday", "Hello Bob"));
        assertEquals(MailServers.ALICE, ((TextView) host.top().findViewById(R.id.tv_email)).getText().toString());
    }

    @Test
    public void listFollowsTheServer() throws Exception {
        TestUser.loggedIn(host, MailServers.ALICE);
        assertTrue(shows("Quarterly report"));

        // new mail arrives while the list is open
        MailServers.deliver(MailServers.ALICE, "INBOX", "Hal <hal@example.com>", "Fresh news", "Hot off the press.");
        assertTrue(shows("Fresh news"));

        // deleted on the server (by another client): it leaves the list at the next check
        MailServers.delete(MailServers.ALICE, "INBOX", 4);
        MailServers.deliver(MailServers.ALICE, "INBOX", "Ida <ida@example.com>", "Later news", "More.");
        assertTrue(shows("Quarterly report", "Fresh news"));

        // a folder the app does not watch: pulling the list down fetches what came after the newest
        // message it holds (the app looks for newer mail only once it holds one there)
        MailServers.deliver(MailServers.ALICE, "Archive", "Kim <kim@example.com>", "Filed before", "Kept.");
        TestUser.tapFolder(host, host.top().getString(R.string.allmail));
        assertTrue(shows("Filed before", "Quarterly report"));
        MailServers.deliver(MailServers.ALICE, "Archive", "Jon <jon@example.com>", "Filed away", "For the record.");
        TestUser.pullToRefresh(host.top(), R.id.rcv_main);
        assertTrue(shows("Filed away"));
    }
}
