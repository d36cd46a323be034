/*
 * Extends a User with a logo resource, a photo URI and an inbox count, and adds these three fields
 * to the JSON that User.toString builds.
 */
package com.dallavan.app.mail.mailclient.model;

import android.net.Uri;

import org.json.JSONObject;

public class ItemOtherMail extends User {
    public int logo;
    public Uri photoUrl;
    public int numOfInbox = 0;

    public ItemOtherMail(String email, String pass) {
        super(email, pass);
    }

    @Override
    public String toString() {
        try {
            // Starts from the parent's JSON text; if parsing or any put fails, the plain parent
            // string is returned without the extra fields.
            JSONObject js = new JSONObject(super.toString());
            js.put("logo", logo);
            js.put("photoUrl", photoUrl);
            js.put("numOfInbox", numOfInbox);
            return js.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.toString();
    }
}
