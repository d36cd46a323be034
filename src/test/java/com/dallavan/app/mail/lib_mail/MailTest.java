package com.dallavan.app.mail.lib_mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallavan.app.mail.MailServers;
import com.dallavan.app.mail.mailclient.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;

/** lib_mail against the test servers, with an OTHER account built the way User.getMail builds it. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
    private Mail mail;

    @Before
    public void setUp() throws Exception {
        MailServers.reset();
        MailServers.deliver(MailServers.ALICE, "INBOX", "carol@example.com", "First", "one");
        MailServers.deliver(MailServers.ALICE, "INBOX", "dave@example.com", "Second", "two");
        String config = User.convertConfigToString(protocol(MailServers.IMAP_PORT),
                protocol(MailServers.SMTP_PORT), protocol(110));
        mail = new User(MailServers.ALICE, MailServers.PASSWORD)
                .setType(Mail.MAIL.OTHER.toString()).setConfig(config).getMail().connect();
    }

    private static HashMap<Protocol.TYPE, String> protocol(int port) {
        HashMap<Protocol.TYPE, String> map = new HashMap<>();
        map.put(Protocol.TYPE.HOST, MailServers.HOST);
        map.put(Protocol.TYPE.PORT, String.valueOf(port));
        map.put(Protocol.TYPE.SSL, "false");
        map.put(Protocol.TYPE.STARTTL, "false");
        map.put(Protocol.TYPE.USER, MailServers.ALICE);
        map.put(Protocol.TYPE.PASS, MailServers.PASSWORD);
        map.put(Protocol.TYPE.AUTH, "true");
        return map;
    }

    @Test
    public void listsFoldersAndTellsThemApartBySpecialUse() {
        Folder[] folders = mail.getListAvailableFolders();
        assertEquals("INBOX", MessageManager.getFolderByType(folders, MessageManager.CATEGORY.INBOX).getFullName());
        assertEquals("Trash", MessageManager.getFolderByType(folders, MessageManager.CATEGORY.TRASH).getFullName());
        assertEquals("Drafts", MessageManager.getFolderByType(folders, MessageManager.CATEGORY.DRAFT).getFullName());
        assertEquals("Sent", MessageManager.getFolderByType(folders, MessageManager.CATEGORY.SENT).getFullName());
        assertEquals("Junk", MessageManager.getFolderByType(folders, MessageManager.CATEGORY.SPAM).getFullName());
        assertEquals("Archive", MessageManager.getFolderByType(folders, MessageManager.CATEGORY.ALL_MAIL).getFullName());
    }

    @Test
    public void readsTheInbox() throws Exception {
        ArrayList<Message> messages = mail.getMessages("INBOX", true);
        assertEquals(2, messages.size());
        assertEquals("First", messages.get(0).getSubject());
        assertEquals("dave@example.com", messages.get(1).getFrom()[0].toString());
    }

    @Test
    public void sendsOverSmtp() throws Exception {
        mail.send(new String[]{MailServers.BOB}, new String[0], new String[0], null, "Hello",
                "<p>Hi Bob</p>", null, MailServers.ALICE, MailServers.PASSWORD, null, null, false);
        jakarta.mail.internet.MimeMessage[] sent = MailServers.sent();
        assertEquals(1, sent.length);
        assertEquals("Hello", sent[0].getSubject());
        assertEquals(MailServers.ALICE, sent[0].getFrom()[0].toString());
        assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(sent[0]).contains("Hi Bob"));
    }

    @Test
    public void movesToTrashAndFlags() throws Exception {
        Folder inbox = mail.openFolder("INBOX", Folder.READ_WRITE);
        mail.move(new Message[]{inbox.getMessage(1)}, "INBOX", "Trash");
        mail.actions(Flags.Flag.FLAGGED, mail.getMessage("INBOX", 1), true);

        Store store = MailServers.store(MailServers.ALICE);
        Message[] trash = MailServers.messages(store, "Trash");
        Message[] left = MailServers.messages(store, "INBOX");
        assertArrayEquals(new String[]{"First"}, new String[]{trash[0].getSubject()});
        assertEquals(1, left.length);
        assertEquals("Second", left[0].getSubject());
        assertTrue(left[0].isSet(Flags.Flag.FLAGGED));
        store.close();
    }
}
