/*
 * Sets up a Mail account whose protocols use fixed outlook.office365.com endpoints, with the user
 * and password held by the base class. IMAP uses SSL on port 993, POP3 uses SSL on 995, and SMTP
 * uses STARTTLS on 587; authentication is on for all three. Each init method stores a new protocol
 * object in the base class field and returns this, so calls can be chained.
 */
package com.dallavan.app.mail.lib_mail;

import java.util.HashMap;

import javax.mail.event.StoreEvent;

/**
 *
 * this class used for using work with office 365

 */
public class Office365 extends Mail {
    /**
     * Passes the credentials and the POP3 choice straight to Mail and does no setup of its own.
     */
    public Office365(String name, String pass, boolean usePOP3) throws MailException {
        super(name, pass, usePOP3);


    }



    @Override
    public Mail initIMAP() throws Exception{
        HashMap<Protocol.TYPE,String> hashMap = new HashMap<>();
        hashMap.put(Protocol.TYPE.HOST,"outlook.office365.com");
        hashMap.put(Protocol.TYPE.SSL,"true");
        hashMap.put(Protocol.TYPE.PORT,"993");
        hashMap.put(Protocol.TYPE.USER,super.user);
        hashMap.put(Protocol.TYPE.PASS,super.pass);
        hashMap.put(Protocol.TYPE.AUTH,"true");
        super.imapProtocol = new IMAPProtocol(false,hashMap);
        return this;
    }

    @Override
    public Mail initPOP3() throws Exception {
        HashMap<Protocol.TYPE,String> hashMap = new HashMap<>();
        hashMap.put(Protocol.TYPE.HOST,"outlook.office365.com");
        hashMap.put(Protocol.TYPE.SSL,"true");
        hashMap.put(Protocol.TYPE.PORT,"995");
        hashMap.put(Protocol.TYPE.USER,super.user);
        hashMap.put(Protocol.TYPE.PASS,super.pass);
        hashMap.put(Protocol.TYPE.AUTH,"true");
        pop3Protocol = new POP3Protocol(false,hashMap);
        return this;
    }

    @Override
    public Mail initSMTP() throws MailException {
        HashMap<Protocol.TYPE,String> hashMap = new HashMap<>();
        hashMap.put(Protocol.TYPE.HOST,"outlook.office365.com");
        hashMap.put(Protocol.TYPE.STARTTL,"true");
        hashMap.put(Protocol.TYPE.PORT,"587");
        hashMap.put(Protocol.TYPE.USER,super.user);
        hashMap.put(Protocol.TYPE.PASS,super.pass);
        hashMap.put(Protocol.TYPE.AUTH,"true");
        super.smtpProtocol = new SMTPProtocol(false,hashMap);

        return this;
    }

    /**
     * Makes no change and returns this.
     */
    @Override
    public Mail setRootMail() {
        return this;
    }

    /**
     * Marks the instance as OFFICE365 in the base class type field.
     */
    @Override
    public Mail setMailType() {
        super.type = MAIL.OFFICE365;
        return this;
    }

    /**
     * Store events are only logged, with the event's message text.
     */
    @Override
    public void notification(StoreEvent e) {
        LibFlog.d("store : ","mess : " + e.getMessage());
    }
}
