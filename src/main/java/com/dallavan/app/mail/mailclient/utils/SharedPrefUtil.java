/*
 * Process-wide wrapper around the private preferences file named after the app package, reached
 * through one lazily created instance. init(Context) must run before any get or put, because
 * preferences stays null until it is set there. The theme key "EXTRA_THEME_STYLE_SELECTED" is
 * special, compared without regard to case: putInt also copies the value into
 * SettingActivity.currentStyle, and getInt returns that static field instead of reading the file.
 */
package com.dallavan.app.mail.mailclient.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallavan.app.mail.mailclient.activities.SettingActivity;

public class SharedPrefUtil {


    private SharedPreferences preferences = null;
    private static SharedPrefUtil instance;

    /**
     * The instance is created on the first call and then reused, so init and every later caller
     * share the same preferences field.
     */
    public static SharedPrefUtil getInstance() {
        if (SharedPrefUtil.instance == null) {
            SharedPrefUtil.instance = new SharedPrefUtil();
        }
        return SharedPrefUtil.instance;
    }

    public static void init(Context context) {
        getInstance().setPreferences(context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE));
    }

    public static void release() {
    }

    private void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * For the theme key, the static field is updated first so that a getInt right after this call
     * returns the new style from memory.
     */
    public void putInt(String key, int value) {
        if (key.equalsIgnoreCase("EXTRA_THEME_STYLE_SELECTED")) {
            SettingActivity.currentStyle= value;
        }
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * For the theme key, defaultValue and the stored value are both ignored; the result is
     * whatever SettingActivity.currentStyle holds in this process.
     */
    public int getInt(String key, int defaultValue) {
        if (key.equalsIgnoreCase("EXTRA_THEME_STYLE_SELECTED")) {
            return SettingActivity.currentStyle;
        }
        return preferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
