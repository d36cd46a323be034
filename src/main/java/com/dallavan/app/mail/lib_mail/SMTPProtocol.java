/*
 * Sending side of Protocol: once the parent constructor has built the SMTP session, a MimeMessage
 * bound to that session is created and kept in mimeMessage.
 */
package com.dallavan.app.mail.lib_mail;

import java.util.HashMap;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class SMTPProtocol extends Protocol implements MailSender {
    public MimeMessage mimeMessage = null;

    public SMTPProtocol(boolean useToken, HashMap<TYPE, String> properties) throws MailException {
        super(useToken, properties);
        // session is already set here, because the super constructor finished config and
        // initSession.
        this.mimeMessage = this.createMime(this.session);
    }

    @Override
    public Protocol setProtocol() {
        this.protocol = PROTOCOL.SMTP;
        return this;
    }

    @Override
    public MimeMessage createMime(Session session) {
        return new MimeMessage(session);
    }
}
