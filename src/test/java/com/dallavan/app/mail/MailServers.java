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
            dovecot("start");
            smtp = new GreenMail(new ServerSetup(SMTP_PORT, HOST, ServerSetup.PROTOCOL_SMTP));
            smtp(true);
        }
        // The apps of earlier tests in this JVM keep their IMAP connections, which count against
        // Dovecot's per-user limit: end them.
        new ProcessBuilder("doveadm", "-c", "target/mail/dovecot.conf", "kick", "*").start().waitFor();
        smtp.purgeEmailFromAllMailboxes();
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

    /**
     * Starts or stops Dovecot (scripts/mail-servers.sh) on this run's ports. The script's output goes
     * to target/mail-servers.log: Dovecot keeps the output it was started with open, and an
     * inherited one would keep Maven waiting for this JVM's output until Dovecot stops.
     */
    public static void dovecot(String command) throws Exception {
        ProcessBuilder script = new ProcessBuilder("bash", "scripts/mail-servers.sh", command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new java.io.File("target/mail-servers.log")));
        script.environment().put("IMAP_PORT", String.valueOf(IMAP_PORT));
        script.environment().put("IMAPS_PORT", System.getProperty("test.imaps.port", "993"));
        if (script.start().waitFor() != 0) throw new IllegalStateException("mail-servers.sh " + command + " failed");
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

    /** Sets a flag on the numbered message of a folder, as another client would. */
    public static void flag(String user, String folderName, int number, Flags.Flag flag) throws Exception {
        Store store = store(user);
        Folder folder = store.getFolder(folderName);
        folder.open(Folder.READ_WRITE);
        folder.getMessage(number).setFlag(flag, true);
        store.close();
    }

    /** Deletes the numbered message of a folder for good, as another client would. */
    public static void delete(String user, String folderName, int number) throws Exception {
        Store store = store(user);
        Folder folder = store.getFolder(folderName);
        folder.open(Folder.READ_WRITE);
        folder.getMessage(number).setFlag(Flags.Flag.DELETED, true);
        folder.close(true);
        store.close();
    }

    /** The messages of a folder as the server holds them, opened read-only. The caller closes the store. */
    public static Message[] messages(Store store, String folderName) throws Exception {
        Folder folder = store.getFolder(folderName);
        folder.open(Folder.READ_ONLY);
        return folder.getMessages();
    }

    /** Stops or starts the SMTP server (with its users), as a network going down and coming back would. */
    public static void smtp(boolean up) {
        if (!up) {
            smtp.stop();
        } else if (!smtp.isRunning()) {
            smtp.start();
            smtp.setUser(ALICE, ALICE, PASSWORD);
            smtp.setUser(BOB, BOB, PASSWORD);
        }
    }

    public static jakarta.mail.internet.MimeMessage[] sent() {
        return smtp.getReceivedMessages();
    }
}
