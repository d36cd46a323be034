/*
 * Package-private static helpers for app links: one builds a Play Store details URI from a package
 * name, and the other checks whether a package is among the installed applications.
 */
package com.dallavan.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

final class UriHelper {
    private static final String GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=";

    private UriHelper() {
    }

    static Uri getGooglePlay(String appPackageName) {
        // A null package name gives null rather than a URI ending in null.
        return appPackageName == null ? null : Uri.parse(GOOGLE_PLAY + appPackageName);
    }

    static boolean isPackageExists(Context context, String targetPackage) {
        PackageManager pm = context.getPackageManager();
        // Scans the full list with no flags; a null target never equals a name, so it returns
        // false.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage)) return true;
        }
        return false;
    }
}
