/*
 * Serializable bundle for one outgoing message: recipients grouped by javax.mail recipient type,
 * subject, content and text, attachment paths, paths to remove and a draft flag.
 */
package com.dallavan.app.mail.mailclient.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.mail.Message;

public class ItemSendWrapper implements Serializable {
    public HashMap<Message.RecipientType, ArrayList<String>> recipients;
    public String subject, content, text;
    public String[] paths, removeFiles;
    public boolean isDraft;
}
