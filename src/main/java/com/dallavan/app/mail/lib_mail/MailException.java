/*
 * Checked exception that wraps another, prefixing its toString text.
 */
package com.dallavan.app.mail.lib_mail;

public class MailException extends Exception {
	public MailException(Exception e) {
		super("MailException:"+e);
	}
}
