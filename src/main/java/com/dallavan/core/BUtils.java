package com.dallavan.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.dallavan.core.adv2.BannerAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Small helpers shared by the app: permissions, banner ads, the store page and the settings page.
 */
public class BUtils {

    private BUtils() {
    }

    /**
     * True when every permission is granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds an adaptive banner to the container and starts loading it. BannerAd keeps the container
     * hidden until an ad arrives and sends no request while ads are disabled.
     */
    public static void loadBannerAd(Activity activity, ViewGroup container, String adUnitId) {
        new BannerAd.Builder(activity)
                .withAdUnitId(adUnitId)
                .withBannerSize(BannerAd.getAdaptiveSize(activity))
                .withParentView(container)
                .buildBannerAd()
                .loadAd();
    }

    /**
     * The list never shows an ad row, so there is nothing to fill in; the view is left as it is.
     */
    public static void populateNativeAdView(Context context, NativeAdView nativeAdView, boolean isLarge) {
    }

    /**
     * There is no list of other apps to offer, so nothing is shown.
     */
    public static void showMoreAppDialog(FragmentManager fragmentManager) {
    }

    /**
     * Explains that a permission was denied and offers the app details settings page, started for
     * a result with requestCode. A null message shows the default explanation.
     */
    public static void showSettingsDialog(Activity activity, int requestCode, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.grantper)
                .setMessage(message != null ? message : activity.getString(R.string.grantsettingtext))
                .setPositiveButton(R.string.grant, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivityForResult(intent, requestCode);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Opens this app's store page.
     */
    public static void openApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, UriHelper.getGooglePlay(context.getPackageName()));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
