/*
 * Configures a Mail account for Gmail's IMAP, POP3 and SMTP servers over SSL with XOAUTH2, passing
 * user and pass to each protocol. The IMAP connect override asks the RefreshTokenListener for a
 * new token when authentication fails and retries once with it. The listener is read at failure
 * time, so it must be set before connecting for a refresh to happen. The class also sets the root
 * folder name and mail type, and it logs store notifications.
 */
package com.dallavan.app.mail.lib_mail;

import java.util.HashMap;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.event.StoreEvent;

public class Gmail extends Mail {

    private static final String TAG = Gmail.class.getSimpleName();
    private static final long MAX_RECONNECT = 2000;
    private RefreshTokenListener listener = null;

    public Gmail(String username, String password) throws MailException {
        super(username, password, false);
    }

    public RefreshTokenListener getListener() {
        return listener;
    }

    /**
     * Returns this so it can be chained onto the constructor.
     */
    public Gmail setListener(RefreshTokenListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Mail initIMAP() throws Exception {
        // The map captures the current user and pass strings at the moment init runs.
        HashMap<Protocol.TYPE, String> mapInfo = new HashMap<>();
        mapInfo.put(Protocol.TYPE.HOST, "imap.gmail.com");
        mapInfo.put(Protocol.TYPE.OAUTH2, "XOAUTH2");
        mapInfo.put(Protocol.TYPE.SSL, "true");
        mapInfo.put(Protocol.TYPE.PORT, "993");
        mapInfo.put(Protocol.TYPE.USER, user);
        mapInfo.put(Protocol.TYPE.PASS, pass);
        imapProtocol = new IMAPProtocol(true,mapInfo) {
            // Lives as long as this protocol instance and is never reset, so it counts failures
            // across all connect calls on it.
            int count = 0;
            @Override
            public void connect() throws Exception {
                try {
                    // Unlike the base IMAPProtocol connect, this call passes credentials to
                    // store.connect explicitly.
                    store = session.getStore("imap");
                    store.connect(user, pass);
                } catch (AuthenticationFailedException ex) {
                    // On auth failure, refresh the OAuth token and retry once
                    if(listener!=null) {
                        // A non-null token replaces pass, and count limits the retry to the first
                        // failure of this protocol instance; a refused retry propagates.
                        String token = listener.onRefreshToken(user);
                        if(token!=null) {
                            ex.printStackTrace();
                            pass = token;
                            // First failure: count becomes 1 and connect() retries with the new
                            // token. If that retry fails, the nested call sees count 2 and
                            // rethrows.
                            if(++count == 1) {
                                connect();
                            }else{
                                throw ex;
                            }
                        }else{
                            throw ex;
                        }
                    }else{
                        // With no listener there is no refresh, so the failure propagates too.
                        throw ex;
                    }
                }
            }
        };
        return this;
    }

    @Override
    public Mail initPOP3() throws Exception {

        HashMap<Protocol.TYPE, String> mapInfo = new HashMap<>();
        mapInfo.put(Protocol.TYPE.HOST, "pop.gmail.com");
        mapInfo.put(Protocol.TYPE.OAUTH2, "XOAUTH2");
        mapInfo.put(Protocol.TYPE.SSL, "true");
        mapInfo.put(Protocol.TYPE.PORT, "995");
        mapInfo.put(Protocol.TYPE.USER, user);
        mapInfo.put(Protocol.TYPE.PASS, pass);
        pop3Protocol = new POP3Protocol(true,mapInfo) {
            @Override
            public void connect() throws MessagingException {
                // POP3 connects with explicit credentials and has no token refresh, so an
                // authentication failure propagates directly.
                store = session.getStore("pop3");
                store.connect(user, pass);
            }
        };
        return this;
    }


    @Override
    public Mail initSMTP() throws MailException {
        HashMap<Protocol.TYPE, String> mapInfo = new HashMap<>();
        mapInfo.put(Protocol.TYPE.HOST, "smtp.gmail.com");
        mapInfo.put(Protocol.TYPE.OAUTH2, "XOAUTH2");
        mapInfo.put(Protocol.TYPE.SSL, "true");
        mapInfo.put(Protocol.TYPE.PORT, "465");
        mapInfo.put(Protocol.TYPE.USER, user);
        mapInfo.put(Protocol.TYPE.PASS, pass);
        // SMTP uses the stock SMTPProtocol with no connect override.
        smtpProtocol = new SMTPProtocol(true,mapInfo);
        return this;
    }

    @Override
    public Mail setRootMail() {
        root = "[Gmail]";
        return this;
    }

    @Override
    public Mail setMailType() {
        type = MAIL.GMAIL;
        return this;
    }

    @Override
    public void notification(StoreEvent e) {
        // Produces output only when LibFlog.show is true.
        LibFlog.d("store : ", "mess : " + e.getMessage());
    }


    /**
     * Called with the user name on an IMAP authentication failure. Returning null skips the retry
     * and rethrows the failure.
     */
    public interface RefreshTokenListener{
         String onRefreshToken(String user);
    }
}
