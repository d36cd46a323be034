/*
 * IMAP variant of Protocol that gets a Store from the session and connects it without arguments,
 * so host and credentials come from the session's settings. Subclasses such as Gmail's override
 * connect to pass credentials.
 */
package com.dallavan.app.mail.lib_mail;

import java.util.HashMap;

import javax.mail.Store;

public class IMAPProtocol extends Protocol implements MailConnect {
    /**
     * Null until connect() runs, so disconnect checks it before closing.
     */
    public Store store = null;

    public IMAPProtocol(boolean useToken, HashMap<TYPE, String> mapHost) throws MailException {
        super(useToken, mapHost);
    }

    @Override
    public Protocol setProtocol() {
        protocol = PROTOCOL.IMAP;
        return this;
    }

    @Override
    public void connect() throws Exception {
        store = session.getStore("imap");
        store.connect();
    }

    @Override
    public void disconnect() throws Exception {
        try {
            if (store != null) {
                store.close();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }
}
