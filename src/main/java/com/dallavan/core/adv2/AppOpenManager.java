/*
 * Fetches one app open ad at a time, keeps it with its load time, and shows it on an activity when
 * the app-wide gates allow. loadAd() does nothing while ads are disabled or a fresh ad is held.
 * showAdIfAvailable() shows only when AdmobManager counts no other full-screen ad and its interval
 * has passed, and otherwise may trigger a load. Dismissal clears the ad, lowers the counter and
 * starts the next load, and setAdManager must be called before an ad is shown because the content
 * callbacks use the manager.
 */
package com.dallavan.core.adv2;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Prefetches App Open Ads.
 */
public class AppOpenManager {
    private static final String TAG = "AppOpenManager";
    private final Application myApplication;
    private final String adUnitId;
    private final int orientation;
    private AdmobManager admobManager;
    private AppOpenAd appOpenAd = null;
    private final AppOpenAd.AppOpenAdLoadCallback loadCallback;
    /**
     * Static, so it is shared by every instance and blocks a second show while any app open ad is
     * on screen.
     */
    public static boolean isShowingAd;
    private BaseAd.IAdCallback adListener;
    private OnAppOpenAdListener appOpenAdListener;

    /**
     * Epoch ms when the current ad loaded; together with the ad reference it decides freshness.
     */
    private long loadTime = 0;

    /**
     * Once onDestroy sets it, no further ad is shown, though loading goes on.
     */
    private final AtomicBoolean isDestroy = new AtomicBoolean(false);

    /**
     * This public constructor leaves the manager unset; AdmobManager uses the protected one and
     * then sets it.
     */
    public AppOpenManager(Application application, String adUnitId) {
        this(application, adUnitId, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT);
    }

    public void setOnAppOpenAdListener(OnAppOpenAdListener appOpenAdListener) {
        this.appOpenAdListener = appOpenAdListener;
    }

    protected AppOpenManager(Application myApplication, String adUnitId, int orientation) {
        this.orientation = orientation;
        this.myApplication = myApplication;
        this.adUnitId = adUnitId;
        this.loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                super.onAdLoaded(ad);
                // Storing the ad with its time makes isAdAvailable true for the next four hours.
                appOpenAd = ad;
                loadTime = (new Date()).getTime();
                if (adListener != null) {
                    adListener.onAdLoaded(AppOpenManager.this);
                }
                Log.d(TAG, "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError e) {
                super.onAdFailedToLoad(e);
                if (adListener != null){
                    adListener.onAdFailedToLoad(AppOpenManager.this, e.getCode());
                }
                Log.d(TAG, "onAdFailedToLoad");
            }
        };
    }

    /**
     * Load an app open ad.
     */
    public void loadAd() {
        if (AdmobManager.isDisableAd(myApplication)) {
            return;
        }
        if (isAdAvailable()) {
            return;
        }

        AppOpenAd.load(
                myApplication,
                adUnitId,
                getAdRequest(), orientation, loadCallback);
        Log.d(TAG, "loadAd");
    }

    /**
     * Show the ad if one isn't already showing.
     */
    public boolean showAdIfAvailable(final Activity activity) {
        // If the app open ad is already showing, do not show the ad again.
        // Only show ad if the app open ad has not expired.
        if (!isShowingAd && isAdAvailable()) {
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        /** Called when app open ad is dismissed. */
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            if (adListener != null) {
                                adListener.onAdClosed(AppOpenManager.this);
                            }
                            // Set the reference to null so isAdAvailable() returns false.
                            admobManager.adDecrement();
                            appOpenAd = null;
                            isShowingAd = false;
                            // Because appOpenAd was cleared first, loadAd finds nothing available
                            // and actually requests the next ad.
                            loadAd();
                            if (appOpenAdListener != null) {
                                appOpenAdListener.onAppOpenAdDismiss();
                            }
                        }

                        /** Called when app open ad failed to show. */
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                        }

                        /** Called when app open ad is shown. */
                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Raising the counter here keeps interstitials and further app open
                            // ads from showing until dismissal lowers it.
                            isShowingAd = true;
                            admobManager.adIncrement();
                            // Called when fullscreen content is shown.
                            if (adListener != null) {
                                adListener.onAdShowingOnScreenContent(AppOpenManager.this);
                            }
                        }
                    };
            // Conditions run left to right, so a busy counter stops the check before
            // canShowAppOpenAd, which stamps the show time whenever it answers true. When any
            // check fails, the loaded ad is kept for a later call.
            if (admobManager.getAdCounter() == 0 && admobManager.canShowAppOpenAd()
                    && !AdmobManager.isDisableAd(myApplication) && !isDestroy.get() && activity != null) {
                appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
                appOpenAd.show(activity);
                return true;
            }
        } else {
            // Reached while an ad is showing or none is fresh; loadAd returns early by itself if a
            // fresh ad is held.
            loadAd();
        }
        return false;
    }

    /**
     * Creates and returns ad request.
     */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Utility method to check if ad was loaded less than n hours ago.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        // For 4 hours the limit is 3600000 * 4 = 14400000 ms, so an ad loaded 14400000 ms or more
        // ago counts as expired.
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /**
     * Check if ad exists and can be shown.
     */
    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    public void setAdManager(AdmobManager admobManager) {
        this.admobManager = admobManager;
    }

    public void setAdListener(BaseAd.IAdCallback adListener) {
        this.adListener = adListener;
    }

    public interface OnAppOpenAdListener {

        void onAppOpenAdDismiss();
    }

    public void onDestroy() {
        isDestroy.set(true);
    }
}
