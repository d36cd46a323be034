/*
 * Supplies the fixed Outlook server settings for reading and sending mail. Each init method fills
 * a TYPE-keyed map with host, port, encryption flag, credentials and auth flag, then builds the
 * matching protocol object, whose constructor turns that map into a mail session straight away.
 * The inherited user and pass fields must already hold values when an init method runs, or null is
 * stored as the credential. Every init and set method returns this, so calls can be chained.
 */
package com.dallavan.app.mail.lib_mail;

import java.util.HashMap;

import javax.mail.event.StoreEvent;

public class Outlook extends Mail {
    public Outlook(String user, String pass, boolean usePOP3) throws MailException {
        super(user, pass, usePOP3);
    }

    @Override
    public Mail setRootMail() {
        return this;
    }

    @Override
    public Mail initIMAP() throws Exception {
        final HashMap<Protocol.TYPE, String> mapIMAP = new HashMap<>();
        // Protocol.config later adds the mail.imap. prefix, so these entries become session keys
        // such as mail.imap.host and mail.imap.ssl.enable; port 993 uses SSL from the first byte.
        mapIMAP.put(Protocol.TYPE.HOST, "imap-mail.outlook.com");
        mapIMAP.put(Protocol.TYPE.SSL, "true");
        mapIMAP.put(Protocol.TYPE.PORT, "993");
        mapIMAP.put(Protocol.TYPE.USER, user);
        mapIMAP.put(Protocol.TYPE.PASS, pass);
        mapIMAP.put(Protocol.TYPE.AUTH, "true");
        // false selects password login: the session gets an Authenticator that answers with the
        // user and pass stored from this map.
        this.imapProtocol = new IMAPProtocol(false, mapIMAP);
        return this;
    }

    @Override
    public Mail initPOP3() throws Exception {
        final HashMap<Protocol.TYPE, String> mapPOP = new HashMap<>();
        // POP3 likewise uses SSL from the start, here on port 995.
        mapPOP.put(Protocol.TYPE.HOST, "pop-mail.outlook.com");
        mapPOP.put(Protocol.TYPE.SSL, "true");
        mapPOP.put(Protocol.TYPE.PORT, "995");
        mapPOP.put(Protocol.TYPE.USER, user);
        mapPOP.put(Protocol.TYPE.PASS, pass);
        mapPOP.put(Protocol.TYPE.AUTH, "true");
        this.pop3Protocol = new POP3Protocol(false, mapPOP);
        return this;
    }

    @Override
    public Mail initSMTP() throws MailException {
        final HashMap<Protocol.TYPE, String> mapSMTP = new HashMap<>();
        mapSMTP.put(Protocol.TYPE.HOST, "smtp-mail.outlook.com");
        // On port 587 the SMTP connection starts in plain text and upgrades through STARTTLS, so
        // STARTTL is set here rather than SSL.
        mapSMTP.put(Protocol.TYPE.STARTTL, "true");
        mapSMTP.put(Protocol.TYPE.PORT, "587");
        mapSMTP.put(Protocol.TYPE.USER, user);
        mapSMTP.put(Protocol.TYPE.PASS, pass);
        mapSMTP.put(Protocol.TYPE.AUTH, "true");
        // Building SMTPProtocol also creates an empty MimeMessage bound to the new session.
        this.smtpProtocol = new SMTPProtocol(false, mapSMTP);
        return this;
    }

    @Override
    public Mail setMailType() {
        this.type = MAIL.OUTLOOK;
        return this;
    }


    @Override
    public void notification(StoreEvent e) {
        // Only the text of the store event is logged; nothing else reacts to it.
        LibFlog.d("store : ", "mess : " + e.getMessage());
    }


}
