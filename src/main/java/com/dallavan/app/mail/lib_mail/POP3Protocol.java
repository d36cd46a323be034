/*
 * Wraps a POP3 message store on top of the session that Protocol builds. connect opens a store
 * from that session and disconnect closes it, so disconnect does nothing unless connect has run
 * first.
 */
package com.dallavan.app.mail.lib_mail;

import java.util.HashMap;

import javax.mail.MessagingException;
import javax.mail.Store;

public class POP3Protocol extends Protocol implements MailConnect {
    /**
     * Null until connect runs; after disconnect it still points at the closed store.
     */
    public Store store = null;

    public POP3Protocol(boolean useToken, HashMap<TYPE, String> properties) throws MailException {
        super(useToken, properties);
    }

    @Override
    public Protocol setProtocol() {
        this.protocol = PROTOCOL.POP3;
        return this;
    }

    @Override
    public void connect() throws MessagingException {
        // Store.connect() with no arguments takes host and port from the mail.pop3.* session
        // properties and the password from the session's Authenticator.
        this.store = this.session.getStore(Protocol.STRING_STORE_POP3);
        this.store.connect();
    }

    @Override
    public void disconnect() throws Exception {
        // The null check turns a disconnect before any connect into a no-op.
        if (null != this.store) {
            this.store.close();
        }
    }
}
