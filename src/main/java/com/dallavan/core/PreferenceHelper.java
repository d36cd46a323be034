package com.dallavan.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Launch counter and rate dialog state, kept in one private preferences file.
 */
final class PreferenceHelper {
    private static final String PREF_FILE_NAME = "com.dallavan.core.prefs";
    private static final String KEY_LAUNCH_APP_COUNT = "launch_app_count";
    private static final String KEY_AGREE_SHOW_DIALOG = "rate_agree_show_dialog";
    private static final String KEY_REMIND_INTERVAL = "rate_remind_interval";

    private PreferenceHelper() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    static int getLaunchAppCount(Context context) {
        return getPreferences(context).getInt(KEY_LAUNCH_APP_COUNT, 0);
    }

    static void setLaunchAppCount(Context context, int launchAppCount) {
        getPreferences(context).edit().putInt(KEY_LAUNCH_APP_COUNT, launchAppCount).apply();
    }

    /**
     * True until the user has rated or declined.
     */
    static boolean isAgreeShowDialog(Context context) {
        return getPreferences(context).getBoolean(KEY_AGREE_SHOW_DIALOG, true);
    }

    static void setAgreeShowDialog(Context context, boolean isAgree) {
        getPreferences(context).edit().putBoolean(KEY_AGREE_SHOW_DIALOG, isAgree).apply();
    }

    /**
     * Stores now as the time "remind me later" was chosen.
     */
    static void setRemindInterval(Context context) {
        getPreferences(context).edit().putLong(KEY_REMIND_INTERVAL, System.currentTimeMillis()).apply();
    }

    /**
     * The time stored by setRemindInterval in ms, or 0 when it was never chosen.
     */
    static long getRemindInterval(Context context) {
        return getPreferences(context).getLong(KEY_REMIND_INTERVAL, 0);
    }
}
