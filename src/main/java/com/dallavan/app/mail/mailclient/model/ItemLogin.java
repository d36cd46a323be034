/*
 * Plain holder for one account's login and server settings, with hosts, ports and security kept as
 * strings for IMAP and SMTP; toString reports only the IMAP side of these.
 */
package com.dallavan.app.mail.mailclient.model;

public class ItemLogin{
	public String email = null;
	public String hostImap = null;
	public String hostSmtp = null;
	public String pwd = null;
	public String user = null;
	public String portImap = null;
	public String portSmtp = null;
	public String securityImap = null;
	public String securitySmtp = null;
	
	@Override
	public String toString() {
		return "ItemLogin: email="+email+
				"_host="+hostImap+
				"_user="+user+
				"_pwd="+pwd+
				"_port="+portImap+
				"_security="+securityImap;
	}
}
