/*
 * Holds the state every ad wrapper shares: context, ad unit id, listener, the AdmobManager, and an
 * isLoading flag that lets one load run at a time. loadAd applies the guards and then calls the
 * subclass's _loadAd. The SDK callbacks of that load must reset isLoading. A boolean in private
 * SharedPreferences turns ads off for every load path that reads it.
 */
package com.dallavan.core.adv2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdRequest;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseAd {
    private static final String AD_PREFS = "com.ad_base.prefs";
    private static final String KEY_AD_DISABLE = AD_PREFS + ".disable_ad";
    protected Context mContext;
    protected String adUnitId;
    protected AdmobManager admobManager;

    /**
     * Set by loadAd and cleared only by subclass load callbacks.
     */
    protected AtomicBoolean isLoading = new AtomicBoolean(false);
    protected IAdCallback adListener;
    private final AtomicBoolean isDestroy = new AtomicBoolean(false);

    protected BaseAd(Context context, String adUnitId, IAdCallback adCallback) {
        this.mContext = context;
        this.adUnitId = adUnitId;
        this.adListener = adCallback;
    }

    public void loadAd() {
        if (isDisableAd(mContext)) return;
        // If a subclass callback never clears isLoading, every later call returns here and no
        // further load starts.
        if (isLoading.get()) return;
        isLoading.set(true);
        _loadAd();
    }

    public void setAdManager(AdmobManager adManager) {
        this.admobManager = adManager;
    }

    protected abstract void _loadAd();

    public void onDestroy() {
        this.isDestroy.set(true);
    }

    protected static boolean isDisableAd(Context context) {
        // A null context reads as ads enabled.
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(AD_PREFS, Context.MODE_PRIVATE);
            return prefs.getBoolean(KEY_AD_DISABLE, false);
        }
        return false;
    }

    protected static void disableAd(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AD_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_AD_DISABLE, true);
        // apply updates the in-memory value at once and writes to disk in the background, so
        // isDisableAd sees the change immediately.
        edit.apply();
    }

    protected static void enableAd(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AD_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_AD_DISABLE, false);
        edit.apply();
    }

    protected AdRequest createAdRequest() {
        // A default request with no extras; each wrapper in this package builds its loads from it.
        return new AdRequest.Builder().build();
    }

    public interface IAdCallback {
        void onAdLoaded(Object adObject);

        void onAdFailedToLoad(Object adObject, int errorCode);

        void onAdClosed(Object adObject);

        void onAdShowingOnScreenContent(Object adObject);

        void onUserEarnedReward();

        void onRewardedAdFailedToShow(String message);
    }
}
