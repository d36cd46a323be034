/*
 * Wraps android.util.Log so library logging stays silent unless the public static flag show is
 * set. Each level has two forms: one takes the caller's tag, and the other uses the fixed library
 * TAG.
 */
package com.dallavan.app.mail.lib_mail;

import android.util.Log;

public class LibFlog {
    /**
     * Checked on every call and false by default, so all output is suppressed until a caller sets
     * it to true.
     */
    public static boolean show = false;
    private static String TAG = "LibraryEmailClientLibrary";

    public static void d(String main, String message) {
        if (show)
            Log.d(main, message);
    }

    public static void d(String message) {
        if (show)
            Log.d(TAG, message);
    }

    public static void i(String main, String message) {
        if (show)
            Log.i(main, message);
    }

    public static void i(String message) {
        if (show)
            Log.i(TAG, message);
    }

    public static void e(String main, String message) {
        if (show)
            Log.e(main, message);
    }

    public static void e(String message) {
        if (show)
            Log.e(TAG, message);
    }

    public static void w(String main, String message) {
        if (show)
            Log.w(main, message);
    }

    public static void w(String message) {
        if (show)
            Log.w(TAG, message);
    }
}
