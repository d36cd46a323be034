package com.dallavan.app.mail.mailclient.utils;

import com.dallavan.app.mail.mailclient.model.Person;

import java.util.ArrayList;

import javax.mail.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the stored address JSON. A sender is [{name, address}], with name absent when the header
 * has none. Recipients are [{"Bcc":[...]}, {"Cc":[...]}, {"To":[...]}] of the same entries.
 */
public class Parser {
    private static final String TAG = Parser.class.getSimpleName();

    /**
     * The first sender's display name, or null when there is none or the text does not parse.
     */
    public static String getUsername(String fromJson) {
        JSONObject from = getFirst(fromJson);
        return from == null ? null : from.optString("name", null);
    }

    /**
     * The first sender's address, or null when the text does not parse.
     */
    public static String getEmailAddress(String fromJson) {
        JSONObject from = getFirst(fromJson);
        return from == null ? null : from.optString("address", null);
    }

    /**
     * The recipients of one type, in stored order. Never null: bad or missing text gives an empty
     * list.
     */
    public static ArrayList<Person> getAddressees(String toJson, Message.RecipientType type) {
        ArrayList<Person> list = new ArrayList<>();
        if (toJson == null) return list;
        try {
            JSONArray array = AppUtils.getAddressFromRecipient(new JSONArray(toJson), type);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                list.add(new Person(item.optString("name", null), item.optString("address", null)));
            }
        } catch (JSONException e) {
            Flog.d(TAG, "getAddressees: " + e.getMessage());
        }
        return list;
    }

    private static JSONObject getFirst(String json) {
        if (json == null) return null;
        try {
            return new JSONArray(json).optJSONObject(0);
        } catch (JSONException e) {
            Flog.d(TAG, "getFirst: " + e.getMessage());
            return null;
        }
    }
}
