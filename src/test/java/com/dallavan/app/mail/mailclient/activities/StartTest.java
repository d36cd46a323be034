/*
 * Covers the app's first steps under Robolectric: theme choice on the first launch, the splash
 * screen with the permission granted or refused through host.grant, database setup in
 * MainApplication.start, and a banner ad loading again after a failure. Tests drive screens
 * through Host and read state from SharedPrefUtil, MainApplication and Robolectric shadows. One
 * test lowers Build.VERSION.SDK_INT by reflection and restores it in finally, so later code sees
 * the real level again.
 */
package com.dallavan.app.mail.mailclient.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dallavan.app.mail.mailclient.Host;
import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.core.adv2.BannerAd;
import com.dallavan.core.adv2.BaseAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The app's start: theme choice on the first launch, then the splash and its permission request. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Host host = new Host();

    @Test
    public void firstLaunchChoosesThemeThenLaterLaunchesGoStraightToSplash() {
        host.grant = null;
        SelectThemeActivity themes = host.launch(SelectThemeActivity.class);
        assertTrue(Host.texts(themes).containsAll(java.util.Arrays.asList(
                themes.getString(R.string.light), themes.getString(R.string.dark),
                themes.getString(R.string.green), themes.getString(R.string.purple))));

        // Tapping green saves style 2 in shared preferences, finishes the theme screen and opens a
        // splash painted green.
        themes.findViewById(R.id.theme_green).performClick();
        assertTrue(host.until(() -> host.top() instanceof SplashActivity, 5000));
        assertTrue(themes.isFinishing());
        assertEquals(2, SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0));
        int green = ContextCompat.getColor(themes, R.color.colorGreen);
        assertEquals(green, ((ColorDrawable) host.top().findViewById(R.id.iv_splashscreen).getBackground()).getColor());

        // A second launch finds the saved choice and finishes at once. The new top must differ
        // from the screen at index 1, the earlier splash.
        SelectThemeActivity again = host.launch(SelectThemeActivity.class);
        assertTrue(again.isFinishing());
        assertTrue(host.until(() -> host.top() instanceof SplashActivity && host.top() != host.screens().get(1), 5000));
    }

    @Test
    public void splashWithPermissionGrantedStartsTheAppAndOpensLogin() {
        host.launch(SplashActivity.class);
        // With the permission granted, the splash starts the app, which opens both databases, then
        // shows Login since no account exists.
        assertTrue(host.until(() -> host.top() instanceof LoginActivity, 10000));
        assertNotNull(MainApplication.getInstance().getSqliteDbUser());
        assertNotNull(MainApplication.getInstance().getSqliteDbMail());
    }

    @Test
    public void splashWithPermissionRefusedLeadsToTheSystemSettings() {
        // false refuses the permission request, so the splash shows its explanation dialog.
        host.grant = false;
        SplashActivity splash = host.launch(SplashActivity.class);
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(500);
        // OK sends the user to this app's details page in system settings; the splash stays on top
        // and Login never opens.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.outside.get(host.outside.size() - 1).getAction());
        assertTrue(!(host.top() instanceof LoginActivity) && splash == host.top());
    }

    @Test
    public void belowAndroid11TheDatabasesStayOffTheSharedStorage() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to Q (API 29) only around start and restored in finally, so a failure
        // cannot leave the changed level for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            MainApplication.getInstance().start();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(MainApplication.getInstance().getSqliteDbUser().getReadableDatabase().isOpen());
        // The user database opens, yet no USER.db is created under external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".bsoftmail/USER.db").exists());
    }

    @Test
    public void bannerLoadsAgainAfterItsLoadFailed() {
        SelectThemeActivity themes = host.launch(SelectThemeActivity.class);
        // An array so the anonymous callback can count failures.
        int[] failures = {0};
        BannerAd banner = new BannerAd.Builder(themes).withAdUnitId("banner")
                .withBannerSize(BannerAd.getAdaptiveSize(themes)).withParentView(new FrameLayout(themes))
                .withAdCallback(new BaseAd.IAdCallback() {
                    public void onAdFailedToLoad(Object ad, int errorCode) { failures[0]++; }
                    public void onAdLoaded(Object ad) { }
                    public void onAdClosed(Object ad) { }
                    public void onAdShowingOnScreenContent(Object ad) { }
                    public void onUserEarnedReward() { }
                    public void onRewardedAdFailedToShow(String message) { }
                }).buildBannerAd();
        banner.loadAd();
        host.run(100);
        // Each loadAd here fails, so a count of two shows the second call was not ignored after
        // the first failure.
        banner.loadAd();
        host.run(100);
        assertEquals(2, failures[0]);
    }
}
