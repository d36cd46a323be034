package com.dallavan.app.mail.lib_mail;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * this interface will be implements for every where sending mail
 * to create mail content and attachments
 *
 */
public interface MailSender {


    /**
     *
     * Please overwrite this method for creating mail content,attachments
     * and set the sender,reply sender...
     * @param session  the session send mail
     * @return {@link MimeMessage}
     */
    public MimeMessage createMime(Session session);


}
