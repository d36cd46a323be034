/*
 * Keeps one process-wide interstitial helper: init builds and preloads it once without auto-show,
 * show displays it if init has run, and destroy drops the reference so a later init builds a new
 * one.
 */
package com.dallavan.core;

import android.content.Context;

public class AdmobFull {
    private static AdmobFullHelper admobFullHelper;

    public static synchronized void init(Context context, String idStr) {
        if (admobFullHelper == null) {
            admobFullHelper = new AdmobFullHelper(context)
                    .setAdUnitId(idStr)
                    .setShowAfterLoaded(false);
            admobFullHelper.load();
        }
    }

    public static void show() {
        if (admobFullHelper != null) {
            admobFullHelper.show();
        }
    }

    public static void destroy() {
        if (admobFullHelper != null) {
            admobFullHelper = null;
        }
    }
}
