/*
 * Tests lib_mail's Mail against the local test servers, each test starting from emptied mailboxes
 * with two messages in Alice's INBOX and a Mail already connected as Alice. Most tests act through
 * the Mail and then check the result through a separate IMAP store or GreenMail's record of
 * received mail, so they see what the server holds rather than the app's own view. The last test
 * calls MailUtils directly on a literal HTML string and a parsed raw message.
 */
package com.dallavan.app.mail.lib_mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dallavan.app.mail.MailServers;
import com.dallavan.app.mail.mailclient.model.User;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.event.MessageCountAdapter;
import javax.mail.internet.MimeMessage;

/** lib_mail against the test servers, with an OTHER account built the way User.getMail builds it. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /**
     * Connected afresh in setUp, so each test has its own connection.
     */
    private Mail mail;

    @Before
    public void setUp() throws Exception {
        // Reset runs first, so the inbox holds exactly these two messages in delivery order:
        // number 1 is First, number 2 is Second.
        MailServers.reset();
        MailServers.deliver(MailServers.ALICE, "INBOX", "carol@example.com", "First", "one");
        MailServers.deliver(MailServers.ALICE, "INBOX", "dave@example.com", "Second", "two");
        // The third set of settings uses port 110 with the same host and login.
        String config = User.convertConfigToString(protocol(MailServers.IMAP_PORT),
                protocol(MailServers.SMTP_PORT), protocol(110));
        mail = new User(MailServers.ALICE, MailServers.PASSWORD)
                .setType(Mail.MAIL.OTHER.toString()).setConfig(config).getMail().connect();
    }

    /**
     * Builds a plain connection, with SSL and STARTTLS off, Alice's login and AUTH on. Every value
     * is a string, "false" and "true" included.
     */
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
        // getFolderByType picks a folder for each category from the listed folders; the asserted
        // names are the folder names the server lists.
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
        // List order follows delivery, so index 0 is First and index 1 is the message from dave.
        ArrayList<Message> messages = mail.getMessages("INBOX", true);
        assertEquals(2, messages.size());
        assertEquals("First", messages.get(0).getSubject());
        assertEquals("dave@example.com", messages.get(1).getFrom()[0].toString());
    }

    @Test
    public void sendsOverSmtp() throws Exception {
        // The recipient is Bob, with empty CC and BCC arrays and an HTML body; the message lands
        // in GreenMail, not in an IMAP mailbox.
        mail.send(new String[]{MailServers.BOB}, new String[0], new String[0], null, "Hello",
                "<p>Hi Bob</p>", null, MailServers.ALICE, MailServers.PASSWORD, null, null, false);
        jakarta.mail.internet.MimeMessage[] sent = MailServers.sent();
        // Exactly one, because reset purged what GreenMail had received in earlier tests.
        assertEquals(1, sent.length);
        assertEquals("Hello", sent[0].getSubject());
        assertEquals(MailServers.ALICE, sent[0].getFrom()[0].toString());
        assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(sent[0]).contains("Hi Bob"));
    }

    @Test
    public void movesToTrashAndFlags() throws Exception {
        // IMAP message numbers start at 1, so getMessage(1) is First.
        Folder inbox = mail.openFolder("INBOX", Folder.READ_WRITE);
        mail.move(new Message[]{inbox.getMessage(1)}, "INBOX", "Trash");
        // After the move, Second is renumbered to 1, so this flags Second. The INBOX count of 1
        // checked below shows First was also removed from INBOX.
        mail.actions(Flags.Flag.FLAGGED, mail.getMessage("INBOX", 1), true);

        // A new store reads the server's state, independent of the Mail's open folder.
        Store store = MailServers.store(MailServers.ALICE);
        Message[] trash = MailServers.messages(store, "Trash");
        Message[] left = MailServers.messages(store, "INBOX");
        assertArrayEquals(new String[]{"First"}, new String[]{trash[0].getSubject()});
        assertEquals(1, left.length);
        assertEquals("Second", left[0].getSubject());
        assertTrue(left[0].isSet(Flags.Flag.FLAGGED));
        store.close();
    }

    @Test
    public void movesOnlyTheSelectedMessages() throws Exception {
        MailServers.deliver(MailServers.ALICE, "INBOX", "erin@example.com", "Third", "three");
        Folder inbox = mail.openFolder("INBOX", Folder.READ_WRITE);
        // Messages 1 and 3 are First and Third; Second must stay, leaving 2 in Trash and 1 in
        // INBOX.
        mail.move(new Message[]{inbox.getMessage(1), inbox.getMessage(3)}, "INBOX", "Trash");

        Store store = MailServers.store(MailServers.ALICE);
        Message[] left = MailServers.messages(store, "INBOX");
        assertEquals(2, MailServers.messages(store, "Trash").length);
        assertEquals(1, left.length);
        assertEquals("Second", left[0].getSubject());
        store.close();
    }

    @Test
    public void anInvalidAddressFailsTheSendByName() {
        // "carol@" is in the CC array; the thrown message must name that address.
        MailException e = assertThrows(MailException.class, () -> mail.send(new String[]{MailServers.BOB},
                new String[]{"carol@"}, new String[0], null, "Hello", "<p>Hi Bob</p>", null, MailServers.ALICE,
                MailServers.PASSWORD, null, null, false));
        assertTrue(e.getMessage().contains("carol@"));
    }

    @Test
    public void stoppingTheListenerDoesNotInterruptTheCaller() {
        // Unbinding with null must not leave the interrupt flag set on the calling thread;
        // Thread.interrupted reads and clears it.
        mail.bindListener("INBOX", new MessageCountAdapter() { });
        mail.unbindListener("INBOX", null);
        assertFalse(Thread.interrupted());
    }

    @Test
    public void readsBodiesWithoutImagesLinksEachUrlOnceAndListsUnnamedInlineImages() throws Exception {
        // A body with no img tag yields null.
        assertNull(MailUtils.getUrlImage("<p>No picture</p>"));
        String link = "<a href=\"http://example.com/\">http://example.com/</a>";
        // The same URL twice becomes two links, each wrapped once rather than nested.
        assertEquals("<p>" + link + "</p><p>" + link + "</p>",
                MailUtils.detectURL("<p>http://example.com/</p><p>http://example.com/</p>"));
        // A "$1" in the URL stays literal in the href and the link text.
        assertEquals("<p><a href=\"http://example.com/$1\">http://example.com/$1</a></p>",
                MailUtils.detectURL("<p>http://example.com/$1</p>"));
        // A multipart/related message whose inline image part has a Content-ID but no file name.
        MimeMessage message = new MimeMessage(null, new ByteArrayInputStream((
                "Content-Type: multipart/related; boundary=b\r\n\r\n--b\r\nContent-Type: text/html\r\n\r\n"
                + "<img src=\"cid:logo\">\r\n--b\r\nContent-Type: image/png\r\nContent-ID: <logo>\r\n"
                + "Content-Disposition: inline\r\nContent-Transfer-Encoding: base64\r\n\r\nAQ==\r\n--b--\r\n").getBytes()));
        // Both getInLine and the INLINE entry of parseMessageData list that one unnamed image.
        assertEquals(1, new JSONArray(MailUtils.getInLine(message)).length());
        assertEquals(1, new JSONArray(MailUtils.parseMessageData(message).get(MailUtils.MessageData.INLINE)).length());
    }
}
