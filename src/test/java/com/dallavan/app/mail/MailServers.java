package com.dallavan.app.mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The test mail servers on this machine: Dovecot for IMAP (scripts/mail-servers.sh, 127.0.0.1, the
 * users it names) and GreenMail for SMTP, in this JVM (one instance: tests that use it run under
 * Robolectric's default configuration, so they share its class loader). Ports from the pom's
 * test.*.port properties.
 */
public final class MailServers {
    public static final String HOST = "127.0.0.1";
    public static final int IMAP_PORT = Integer.getInteger("test.imap.port", 3143);
    public static final int SMTP_PORT = Integer.getInteger("test.smtp.port", 3025);
    public static final String ALICE = "alice@example.com";
    public static final String BOB = "bob@example.com";
    public static final String OLIVIA = "olivia@outlook.com";
    public static final String HENRY = "henry@hotmail.com";
    /** Signs in with XOAUTH2; the token is also its password for plain logins. */
    public static final String GINA = "gina@gmail.com";
    public static final String GINA_TOKEN = "ya29.token-of-gina";
    public static final String PASSWORD = "secret";

    private static GreenMail smtp;

    private MailServers() {
    }

    /** Starts both servers once per JVM and empties every mailbox. */
    public static synchronized void reset() throws Exception {
        if (smtp == null) {
            ProcessBuilder start = new ProcessBuilder("bash", "scripts/mail-servers.sh", "start").inheritIO();
            start.environment().put("IMAP_PORT", String.valueOf(IMAP_PORT));
            start.environment().put("IMAPS_PORT", System.getProperty("test.imaps.port", "993"));
            Process p = start.start();
            if (p.waitFor() != 0) throw new IllegalStateException("dovecot did not start");
            smtp = new GreenMail(new ServerSetup(SMTP_PORT, HOST, ServerSetup.PROTOCOL_SMTP));
            smtp.start();
            smtp.setUser(ALICE, ALICE, PASSWORD);
            smtp.setUser(BOB, BOB, PASSWORD);
        }
        smtp.purgeEmailFromAllMailboxes();
        // The app's threads outlive each test and keep IMAP sessions open; those count against
        // Dovecot's per-user limit, so close them.
        new ProcessBuilder("doveadm", "-c", "target/mail/dovecot.conf", "kick", "*").start().waitFor();
        for (String user : new String[]{ALICE, BOB, OLIVIA, HENRY, GINA}) {
            Store store = store(user);
            for (Folder folder : store.getDefaultFolder().list("*")) {
                folder.open(Folder.READ_WRITE);
                for (Message m : folder.getMessages()) m.setFlag(Flags.Flag.DELETED, true);
                folder.close(true);
            }
            store.close();
        }
    }

    public static Store store(String user) throws Exception {
        Properties props = new Properties();
        props.put("mail.imap.host", HOST);
        props.put("mail.imap.port", String.valueOf(IMAP_PORT));
        Store store = Session.getInstance(props).getStore("imap");
        store.connect(user, GINA.equals(user) ? GINA_TOKEN : PASSWORD);
        return store;
    }

    /** Puts a plain text message into a folder of the user's mailbox, as a server delivery would. */
    public static void deliver(String user, String folderName, String from, String subject, String body) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress(from));
        m.setRecipient(Message.RecipientType.TO, new InternetAddress(user));
        m.setSubject(subject);
        m.setText(body);
        deliver(user, folderName, m);
    }

    /** Puts a message into a folder of the user's mailbox, as a server delivery would. */
    public static void deliver(String user, String folderName, MimeMessage m) throws Exception {
        m.setSentDate(new java.util.Date());
        m.saveChanges();
        Store store = store(user);
        store.getFolder(folderName).appendMessages(new Message[]{m});
        store.close();
    }

    /** The messages of a folder as the server holds them, opened read-only. The caller closes the store. */
    public static Message[] messages(Store store, String folderName) throws Exception {
        Folder folder = store.getFolder(folderName);
        folder.open(Folder.READ_ONLY);
        return folder.getMessages();
    }

    public static jakarta.mail.internet.MimeMessage[] sent() {
        return smtp.getReceivedMessages();
    }
}
