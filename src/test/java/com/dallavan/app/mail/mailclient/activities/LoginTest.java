package com.dallavan.app.mail.mailclient.activities;

import static org.junit.Assert.assertTrue;

import com.dallavan.app.mail.MailServers;
import com.dallavan.app.mail.mailclient.Host;
import com.dallavan.app.mail.mailclient.TestUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logging in from the login screen, on input typed into its fields, against the test mail servers. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        MailServers.reset();
        MailServers.deliver(MailServers.ALICE, "INBOX", "Carol <carol@example.com>", "Lunch on Friday", "Shall we meet at noon?");
        MailServers.deliver(MailServers.ALICE, "INBOX", "Dave <dave@example.com>", "Quarterly report", "The figures are attached.");
    }

    @Test
    public void otherAccountLogsInAndListsTheInbox() {
        TestUser.loggedIn(host, MailServers.ALICE);
        boolean listed = host.until(() -> Host.texts(host.top()).contains("Quarterly report"), 30000);
        System.out.println(Host.texts(host.top()));
        assertTrue(listed);
    }
}
