/*
 * Describes one inbox navigation entry, with an icon, label, description and path, that can be
 * written to JSON and read back under the keys icon, label, describe and path. The category is
 * kept only in memory, starts as INBOX and is set through a chaining setter.
 */
package com.dallavan.app.mail.mailclient.model;

import com.dallavan.app.mail.lib_mail.MessageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemInboxNav{

	public static final String STRING_PATH = "path";

	private static final String STRING_DESCRIBE = "describe";
	private static final String STRING_LABEL = "label";
	private static final String STRING_ICON = "icon";

	public int icon = -1;
	private JSONObject object = null;
	public String label = null;
	public String path = null;
	public String describe = null;
	private MessageManager.CATEGORY category = MessageManager.CATEGORY.INBOX;
	
	public ItemInboxNav(int icon, String label, String des) {
		super();
		this.icon = icon;
		this.label = label;
		this.describe = des;
	}

    public ItemInboxNav(String path, int icon, String label, String des) {
        super();
        this.path = path;
        this.icon = icon;
        this.label = label;
        this.describe = des;
    }

	/**
	 * Keeps the given object so toString returns it unchanged. Keys are read in the order icon,
	 * path, label, describe, and a missing key stops the rest: with no path, icon is set but path,
	 * label and describe stay null.
	 */
	public ItemInboxNav(JSONObject json) {
		super();
		this.object = json;
        try {
            this.icon = json.getInt(STRING_ICON);
            this.path = json.getString(STRING_PATH);
            this.label = json.getString(STRING_LABEL);
            this.describe = json.getString(STRING_DESCRIBE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

	public MessageManager.CATEGORY getCategory() {
		return category;
	}

	public ItemInboxNav setCategory(MessageManager.CATEGORY category) {
		this.category = category;
		return this;
	}

	@Override
	public String toString() {
		// The JSON is built on the first call and cached, so fields changed after that call do not
		// appear in later output.
		if (object == null) {
			object = new JSONObject();
			try {
				object.put(STRING_ICON, this.icon);
				object.put(STRING_DESCRIBE, this.describe);
				object.put(STRING_LABEL, this.label);
                object.put(STRING_PATH, this.path);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object.toString();
	}
}
