/*
 * Contract for objects that open and close a mail connection.
 */
package com.dallavan.app.mail.lib_mail;

public interface MailConnect {
	public void connect() throws Exception;
	public void disconnect() throws Exception;
}
