/*
 * Static helpers that read and write one private preferences file named "PrefUtils", fetching it
 * from the given Context on every call. A missing string key reads as null and a missing boolean
 * as false; writes go through apply(), so the new value is visible to later reads at once while
 * the disk write finishes in the background.
 */
package com.dallavan.app.mail.mailclient.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
    private static final String SHARED_PREF_NAME = "PrefUtils";


    public static String getString(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

    public static Boolean getBoolean(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(key, false);
    }

    /**
     * Each put creates its own editor and applies a single key, so two calls in a row are two
     * separate commits rather than one batch.
     */
    public static void putString(Context context, String key, String data) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, data);
        edit.apply();
    }

    public static void putBoolean(Context context, String key, boolean data) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, data);
        edit.apply();
    }


}
