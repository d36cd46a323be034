/*
 * Base for each mail protocol: it turns a TYPE-keyed settings map into a JavaMail Session. The
 * constructor first lets the subclass choose protocol through setProtocol, then setConfig picks
 * the key prefix for that protocol. config copies the map into Properties, keeps host, port, user
 * and pass in fields, and builds the session. Subclasses then use session to open stores or create
 * messages.
 */
package com.dallavan.app.mail.lib_mail;

import java.util.HashMap;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

public abstract class Protocol {

    public static final String STRING_SMTP = "mail.smtp.";
    public static final String STRING_IMAP = "mail.imap.";
    public static final String STRING_POP3 = "mail.pop3.";
    public static final String STRING_HOST = "host";
    public static final String STRING_PORT = "port";
    public static final String STRING_OAUTH2 = "auth.mechanisms";
    public static final String STRING_SSL = "ssl.enable";
    public static final String STRING_STARTTL = "starttls.enable";
    public static final String STRING_AUTH = "auth";
    public static final String STRING_STORE_IMAP = "imap";
    public static final String STRING_STORE_POP3 = "pop3";

    protected String host = null;
    protected int port = -1;
    protected String user = null;
    protected String pass = null;
    protected Session session = null;
    protected boolean useToken = false;
    protected HashMap<TYPE, String> properties = new HashMap<>();
    /**
     * This IMAP default applies only if a subclass's setProtocol leaves the field unchanged.
     */
    protected PROTOCOL protocol = PROTOCOL.IMAP;

    public Protocol(boolean useToken, HashMap<TYPE, String> properties) throws MailException {
        this.useToken = useToken;
        this.properties = properties;
        // setProtocol must run before setConfig, because setConfig switches on protocol. It is an
        // overridden call made from the constructor, so subclass fields with initializers are not
        // yet assigned when it runs.
        this.setProtocol().setConfig();
    }

    public HashMap<TYPE, String> getProperties() {
        return properties;
    }

    public Protocol setConfig() throws MailException {
        switch (this.protocol) {
            case IMAP:
                this.config(Protocol.STRING_IMAP);
                break;
            case SMTP:
                this.config(Protocol.STRING_SMTP);
                break;
            case POP3:
                this.config(Protocol.STRING_POP3);
                break;
        }
        return this;
    }

    protected void config(String prefix) throws MailException {
        // This local Properties hides the map field of the same name. For example, prefix
        // "mail.pop3." plus STRING_PORT gives the key "mail.pop3.port" with value "995".
        final Properties properties = new Properties();
        if (this.properties.containsKey(TYPE.HOST)) {
            properties.put(prefix + Protocol.STRING_HOST, this.properties.get(TYPE.HOST));
            this.setHost(this.properties.get(TYPE.HOST));
        }
        if (this.properties.containsKey(TYPE.PORT)) {
            properties.put(prefix + Protocol.STRING_PORT, this.properties.get(TYPE.PORT));
            // A port such as "abc" makes parseInt throw; the error is wrapped in MailException and
            // the method stops before initSession, so construction fails.
            try {
                this.setPort(Integer.parseInt(this.properties.get(TYPE.PORT)));
            } catch (Exception e) {
                throw new MailException(e);
            }
        }
        if (this.properties.containsKey(TYPE.OAUTH2)) {
            properties.put(prefix + Protocol.STRING_OAUTH2, this.properties.get(TYPE.OAUTH2));
        }
        // USER and PASS go only into fields, never into the session Properties; the Authenticator
        // reads them from there.
        if (this.properties.containsKey(TYPE.USER)) {
            this.setUser(this.properties.get(TYPE.USER));
        }
        if (this.properties.containsKey(TYPE.PASS)) {
            this.setPass(this.properties.get(TYPE.PASS));
        }
        if (this.properties.containsKey(TYPE.SSL)) {
            properties.put(prefix + Protocol.STRING_SSL, this.properties.get(TYPE.SSL));
        }
        if (this.properties.containsKey(TYPE.STARTTL)) {
            properties.put(prefix + Protocol.STRING_STARTTL, this.properties.get(TYPE.STARTTL));
        }
        if (this.properties.containsKey(TYPE.AUTH)) {
            properties.put(prefix + Protocol.STRING_AUTH, this.properties.get(TYPE.AUTH));
        }
        // The TIMEOUT and CONNECTIONTIMEOUT keys are not copied into the Properties by this
        // method.
        this.initSession(properties);
    }


    public void setUseToken(boolean useToken) {
        this.useToken = useToken;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }


    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    public Protocol setUser(String user) {
        this.user = user;
        return this;
    }

    public Protocol setPass(String pass) {
        this.pass = pass;
        return this;
    }

    public Protocol initSession(Properties properties) {
        // With useToken the session is created without any Authenticator.
        if (useToken) {
            this.session = Session.getInstance(properties);
        } else {
            // The anonymous Authenticator reads user and pass only when JavaMail asks for them, so
            // setUser or setPass called after the session exists still affect later logins.
            this.session = Session.getInstance(properties, new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(Protocol.this.user,
                            Protocol.this.pass);
                }
            });
        }
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares only the protocol kind: two IMAP objects with different hosts or users
        // count as equal.
        if(obj instanceof Protocol) {
            return ((Protocol)obj).protocol.equals(this.protocol);
        }
        return false;
    }

    /**
     * Runs from the constructor before configuration; implementations set protocol and return
     * this.
     */
    public abstract Protocol setProtocol();

    /**
     * map property help for using send mail , connect imap , connect pop , connect oauth,...
     */
    public enum TYPE {
        HOST,
        PORT,
        SSL,
        USER,
        PASS,
        OAUTH2,
        STARTTL,
        AUTH,
        TIMEOUT,
        CONNECTIONTIMEOUT
    }

    /**
     * help indentify type of protocol
     */
    public enum PROTOCOL {
        IMAP,
        SMTP,
        POP3
    }
}
