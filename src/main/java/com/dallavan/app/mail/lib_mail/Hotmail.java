/*
 * Reuses the Outlook setup for Hotmail accounts and differs only in the mail type it reports.
 */
package com.dallavan.app.mail.lib_mail;

public class Hotmail extends Outlook {

    public Hotmail(String username, String password, boolean usePOP3) throws Exception {
        super(username, password,usePOP3);
    }

    @Override
    public Mail setMailType() {
        type = MAIL.HOTMAIL;
        return this;
    }
}
