package com.dallavan.app.mail.mailclient.model;

/**
 * One attachment in a list: path is the local file (null for one not downloaded yet), size in bytes.
 */
public class ItemAttachment {
    public String path = null;
    public String name = null;
    public long size = 0;
}
