/*
 * Represents one mail account, with its email, password, provider type, optional custom server
 * config and folder list, and converts it to and from JSON. The type string selects which Mail
 * implementation getMail builds and caches. For the OTHER type, parseConfig turns the config
 * string into IMAP, POP3 and SMTP maps that feed an anonymous Mail subclass. convertConfigToString
 * writes the layout that parseConfig reads, and toString writes the keys that the JSONObject
 * constructor reads.
 */
package com.dallavan.app.mail.mailclient.model;

import android.net.Uri;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Hotmail;
import com.dallavan.app.mail.lib_mail.IMAPProtocol;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.lib_mail.MailException;
import com.dallavan.app.mail.lib_mail.Office365;
import com.dallavan.app.mail.lib_mail.Outlook;
import com.dallavan.app.mail.lib_mail.POP3Protocol;
import com.dallavan.app.mail.lib_mail.Protocol;
import com.dallavan.app.mail.lib_mail.SMTPProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.mail.event.StoreEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
    private static final String TYPE = "type";
    private static final String ID = "id";
    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";
    private static final String CONFIG = "config";
    private static final String USERNAME = "nameuser";
    private static final String FOLDER = "folder";
    public static final String IMAP_CONFIG = "imap_config";
    public static final String POP3_CONFIG = "pop3_config";
    public static final String SMTP_CONFIG = "smtp_config";

    /**
     * Stays -1 until setId or the JSON constructor gives it a value.
     */
    protected long id = -1;
    /**
     * Each entry is the JSON text of one folder object; parseFolder fills the list and getFolder
     * joins it back into a JSON array.
     */
    public ArrayList<String> folders = new ArrayList<>();
    protected Uri photoUrl = null;
    protected String type = null, config = null;
    protected String user = null;
    protected String email, pass;
    /**
     * getMail builds this on first use and reuses it after that; setMail replaces it.
     */
    private Mail mail = null;
    private final long INT_DEFAULT = -1;

    public User(String email, String pass) {
        this.email = email;
        this.pass = pass;
    }

    /**
     * Every key read here must be present, or JSONException is thrown. Folders are taken from the
     * folder string, which parseFolder must read as a JSON array of objects.
     */
    public User(JSONObject json) throws JSONException {
        this.id = json.getLong(ID);
        this.email = json.getString(EMAIL);
        this.pass = json.getString(PASSWORD);
        this.type = json.getString(TYPE);
        this.config = json.getString(CONFIG);
        this.user = json.getString(USERNAME);
        this.folders = parseFolder(json.getString(FOLDER));
    }

    /**
     * Adds all three entries or none: every section is parsed before any put, so a missing section
     * or key is caught and an empty map is returned. Callers using map.get then receive null.
     */
    public static HashMap<String, HashMap<Protocol.TYPE, String>> parseConfig(String config) {
        HashMap<String, HashMap<Protocol.TYPE, String>> map = new HashMap<>();

        HashMap<Protocol.TYPE, String> mapIMAP = new HashMap<>(), mapPOP3 = new HashMap<>(), mapSMTP = new HashMap<>();
        try {
            JSONObject js = new JSONObject(config);
            JSONObject imap_config = js.getJSONObject(IMAP_CONFIG);
            JSONObject pop3_config = js.getJSONObject(POP3_CONFIG);
            JSONObject smtp_config = js.getJSONObject(SMTP_CONFIG);

            mapIMAP = parseConfigToHashMap(imap_config);
            mapPOP3 = parseConfigToHashMap(pop3_config);
            mapSMTP = parseConfigToHashMap(smtp_config);
            map.put(IMAP_CONFIG, mapIMAP);
            map.put(POP3_CONFIG, mapPOP3);
            map.put(SMTP_CONFIG, mapSMTP);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Each of the seven keys is looked up by the constant's name() and must be present; the
     * values, the port included, stay strings.
     */
    private static HashMap<Protocol.TYPE, String> parseConfigToHashMap(JSONObject obj) throws JSONException {
        HashMap<Protocol.TYPE, String> map = new HashMap<>();
        map.put(Protocol.TYPE.HOST, obj.getString(Protocol.TYPE.HOST.name()));
        map.put(Protocol.TYPE.STARTTL, obj.getString(Protocol.TYPE.STARTTL.name()));
        map.put(Protocol.TYPE.SSL, obj.getString(Protocol.TYPE.SSL.name()));
        map.put(Protocol.TYPE.USER, obj.getString(Protocol.TYPE.USER.name()));
        map.put(Protocol.TYPE.PASS, obj.getString(Protocol.TYPE.PASS.name()));
        map.put(Protocol.TYPE.PORT, obj.getString(Protocol.TYPE.PORT.name()));
        map.put(Protocol.TYPE.AUTH, obj.getString(Protocol.TYPE.AUTH.name()));
        return map;
    }

    /**
     * The parameters come in the order imap, smtp, pop3, but each map is stored under its own key.
     * The output therefore matches what parseConfig reads, provided Protocol.TYPE's toString
     * returns its name(). A null map throws NullPointerException out of this method, because only
     * JSONException is caught.
     */
    public static String convertConfigToString(HashMap<Protocol.TYPE, String> imap_config,
                                               HashMap<Protocol.TYPE, String> smtp_config,
                                               HashMap<Protocol.TYPE, String> pop3_config) {
        JSONObject js = new JSONObject();
        try {
            HashMap<String, String> mailConfig = convertMapToString(imap_config);
            JSONObject imap = new JSONObject(mailConfig);

            mailConfig = convertMapToString(pop3_config);
            JSONObject pop3 = new JSONObject(mailConfig);

            mailConfig = convertMapToString(smtp_config);
            JSONObject smtp = new JSONObject(mailConfig);
            js.put(IMAP_CONFIG, imap);
            js.put(POP3_CONFIG, pop3);
            js.put(SMTP_CONFIG, smtp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js.toString();
    }

    /**
     * Turns the enum keys into their toString text so that JSONObject can take the map.
     */
    private static HashMap<String, String> convertMapToString(HashMap<Protocol.TYPE, String> map) {
        HashMap<String, String> temp = new HashMap<>();
        Set<Protocol.TYPE> keySet = map.keySet();
        for (Protocol.TYPE key : keySet) {
            String string = map.get(key);
            temp.put(key.toString(), string);
        }
        return temp;
    }

    /**
     * Compares type with each provider's toString in turn and caches the result. A null type
     * throws NullPointerException. An unknown type, or OTHER with a null config, yields null and
     * is tried again on the next call.
     */
    public Mail getMail() throws Exception {
        if (mail == null) {
            if (type.equals(Mail.MAIL.GMAIL.toString())) {
                mail = new Gmail(email, pass);
            } else if (type.equals(Mail.MAIL.HOTMAIL.toString())) {
                mail = new Hotmail(email, pass, false);
            } else if (type.equals(Mail.MAIL.OUTLOOK.toString())) {
                mail = new Outlook(email, pass, false);
            } else if (type.equals(Mail.MAIL.OFFICE365.toString())) {
                mail = new Office365(email, pass, false);
            } else if (type.equals(Mail.MAIL.OTHER.toString()) && config != null) {
                // Parsed once here and captured by the anonymous class. If parsing failed, the map
                // is empty and each init method passes null to its protocol.
                final HashMap<String, HashMap<Protocol.TYPE, String>> map = parseConfig(config);
                mail = new Mail(email, pass, false) {
                    @Override
                    public Mail initIMAP() throws Exception {
                        HashMap<Protocol.TYPE, String> imap = map.get(IMAP_CONFIG);
                        imapProtocol = new IMAPProtocol(false, imap);
                        return this;
                    }

                    @Override
                    public Mail initPOP3() throws Exception {
                        HashMap<Protocol.TYPE, String> pop3 = map.get(POP3_CONFIG);
                        pop3Protocol = new POP3Protocol(false, pop3);
                        return this;
                    }

                    @Override
                    public Mail initSMTP() throws MailException {
                        HashMap<Protocol.TYPE, String> smtp = map.get(SMTP_CONFIG);
                        smtpProtocol = new SMTPProtocol(false, smtp);
                        return this;
                    }

                    @Override
                    public Mail setMailType() {
                        // Here type is the Mail field that this anonymous class inherits, not
                        // User.type.
                        type = Mail.MAIL.OTHER;
                        return this;
                    }

                    @Override
                    public void notification(StoreEvent e) {
                    }

                    @Override
                    public Mail setRootMail() {
                        return this;
                    }
                };
            }
        }
        return mail;
    }

    /**
     * Copies the mail's type so that getMail and equals stay consistent with it; a null mail
     * throws.
     */
    public User setMail(Mail mail) {
        this.mail = mail;
        this.type = mail.type.toString();
        return this;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public User setPhotoUrl(Uri uri) {
        this.photoUrl = uri;
        return this;
    }

    public String getUser() {
        return user;
    }

    public User setUser(String user) {
        this.user = user;
        return this;
    }

    public String getConfig() {
        return config;
    }

    public User setConfig(String config) {
        this.config = config;
        return this;
    }

    public long getId() {
        return id;
    }

    public User setId(long id) {
        this.id = id;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getType() {
        return type;
    }

    public User setType(String type) {
        this.type = type;
        return this;
    }

    /**
     * Each array element must be an object and is kept as its JSON text, so an array of plain
     * strings throws JSONException.
     */
    private ArrayList<String> parseFolder(String json) throws JSONException {
        ArrayList<String> temp = new ArrayList<>();
        JSONArray js = new JSONArray(json);
        for (int i = 0; i < js.length(); i++) {
            temp.add(js.getJSONObject(i).toString());
        }
        return temp;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof User) {
            User user = (User) obj;
            try {
                return user.email.equals(email) && user.type.equals(type);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Writes the keys that the JSONObject constructor reads, with folders as a string holding
        // a JSON array; photoUrl is not written. Android's JSONObject drops a key that is put with
        // null, so a null type, config or user leaves that key out, and reading the text back
        // through the constructor then throws JSONException.
        JSONObject js = new JSONObject();
        try {
            js.put(ID, id);
            js.put(EMAIL, email);
            js.put(PASSWORD, pass);
            js.put(TYPE, type);
            js.put(FOLDER, getFolder());
            js.put(CONFIG, config);
            js.put(USERNAME, user);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return js.toString();
    }

    /**
     * Rebuilds the array from the stored strings. The first entry that is not a JSON object stops
     * the loop, and only the entries before it are kept.
     */
    public String getFolder() {
        JSONArray js = new JSONArray();
        try {
            for (String string : folders) {
                js.put(new JSONObject(string));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return js.toString();
    }
}
