/*
 * Configures the Mobile Ads SDK from builder settings and owns one interstitial, an optional
 * rewarded and rewarded-interstitial ad, and an optional app open manager. load() creates and
 * starts each ad once, and each ad reports back through this object, which forwards every callback
 * to a single adListener. A shared adCounter, raised when a full-screen ad shows and lowered when
 * it ends, works with lastTimeAdShown and the interval in milliseconds to decide whether the next
 * interstitial or app open ad may appear. The first manager built is kept as the static instance.
 */
package com.dallavan.core.adv2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dallavan.core.PreloadNativeAdsList;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Admob manager.
 */
public class AdmobManager implements BaseAd.IAdCallback {
    private static AdmobManager sInstance;
    private BInterstitialAd interstitialAd;
    private BRewardedAd rewardedAd;
    private BRewardedInterstitialAd rewardedInterstitialAd;
    /**
     * Minimum gap in milliseconds between full-screen ads; the constructor converts the builder's
     * seconds, so 30 becomes 30000.
     */
    private int adIntervalTime = 0;
    /**
     * Epoch milliseconds of the last show or close; 0 means no ad yet, so the first interval check
     * passes.
     */
    private long lastTimeAdShown = 0; // default time
    private final String bannerAdId;
    private final String interstitialAdId;
    private final String rewardedAdId;
    private final String rewardedInterstitialAdId;
    private final String nativeAdId;
    private final String openAdId;
    private AppOpenManager appOpenManager;
    private final Context mContext;
    private final boolean hasRewardedAd;
    private final boolean hasRewardInterstitialAd;
    private final long interstitialAdTimeout;  // ms
    private final long nativeAdTimeout;  // ms
    /**
     * Number of full-screen ads on screen; interstitial and app open shows go ahead only while it
     * is 0.
     */
    private final AtomicInteger adCounter = new AtomicInteger(0);
    /**
     * Single outside receiver of every forwarded callback; when null, callbacks stop after the
     * manager's own bookkeeping.
     */
    private BaseAd.IAdCallback adListener;

    private AdmobManager(AdmobBuilder builder) {
        this.bannerAdId = builder.bannerAdId;
        this.interstitialAdId = builder.interstitialAdId;
        this.rewardedAdId = builder.rewardedAdId;
        this.rewardedInterstitialAdId = builder.rewardedInterstitialAdId;
        this.nativeAdId = builder.nativeAdId;
        this.openAdId = builder.openAdId;
        this.mContext = builder.application;
        // The builder value is in seconds, while the interval checks compare milliseconds.
        this.adIntervalTime = builder.adIntervalTime * 1000;
        this.hasRewardedAd = builder.hasRewardedAd;
        this.hasRewardInterstitialAd = builder.hasRewardInterstitialAd;
        this.interstitialAdTimeout = builder.interstitialAdTimeout;
        this.nativeAdTimeout = builder.nativeAdTimeout;

        MobileAds.initialize(mContext, initializationStatus -> {
        });
        MobileAds.setAppMuted(builder.isMuted);
        if (builder.hasAppOpenAd) {
            appOpenManager = new AppOpenManager(builder.application, openAdId, builder.orientation);
            // The app open manager needs both links: the listener for forwarded callbacks, and the
            // manager for the ad counter and interval check it uses when showing.
            appOpenManager.setAdListener(this);
            appOpenManager.setAdManager(this);
        }

        // This runs on every build, so the most recently built manager sets the native ad timeout,
        // unlike sInstance, which keeps the first.
        PreloadNativeAdsList.getInstance().setAdTimeoutMs(nativeAdTimeout);

        if (sInstance == null) {
            sInstance = this;
        }
    }

    /**
     * Get native ad id.
     */
    public String getNativeAdId() {
        return nativeAdId;
    }

    /**
     * Load all ads.
     */
    public void load() {
        // Each ad is created only while its field is null, so repeated calls do not rebuild ads,
        // and after destroy() the next call creates fresh ones. The app open manager skips loading
        // by itself while it holds a fresh ad.
        if (appOpenManager != null) {
            appOpenManager.loadAd();
        }

        if (interstitialAd == null) {
            interstitialAd = new BInterstitialAd.Builder(mContext)
                    .withAdUnitId(interstitialAdId)
                    .withAdCallback(this)
                    .build();
            // The timeout bounds how old a loaded interstitial may be when shown; past it, showAd
            // reloads instead of showing.
            interstitialAd.setTimeoutMs(interstitialAdTimeout);
            interstitialAd.setAdManager(this);
            interstitialAd.loadAd();
        }

        // The rewarded kinds are built only when their ids were given to the builder, since that
        // is what sets the has- flags.
        if (hasRewardedAd && rewardedAd == null) {
            rewardedAd = new BRewardedAd.Builder(mContext).withAdCallback(this)
                    .withAdUnitId(rewardedAdId)
                    .build();
            rewardedAd.setAdManager(this);
            rewardedAd.loadAd();
        }

        if (hasRewardInterstitialAd && rewardedInterstitialAd == null) {
            rewardedInterstitialAd = new BRewardedInterstitialAd.Builder(mContext)
                    .withAdCallback(this)
                    .withAdUnitId(rewardedInterstitialAdId)
                    .build();
            rewardedInterstitialAd.setAdManager(this);
            rewardedInterstitialAd.loadAd();
        }
    }

    public void adIncrement() {
        // Raised by an ad when it goes full screen and lowered through adDecrement when it closes
        // or fails to show.
        adCounter.set(adCounter.get() + 1);
    }

    public void adDecrement() {
        adCounter.set(adCounter.get() - 1);
    }

    public int getAdCounter() {
        return adCounter.get();
    }

    public static AdmobManager getInstance() {
        return sInstance;
    }

    /**
     * Show app open ad.
     */
    public void showAppOpenAd(Activity activity) {
        if (appOpenManager != null) {
            appOpenManager.showAdIfAvailable(activity);
        }
    }

    public void setOnAppOpenAdListener(AppOpenManager.OnAppOpenAdListener listener) {
        if (appOpenManager != null) {
            appOpenManager.setOnAppOpenAdListener(listener);
        }
    }

    public boolean canShowAppOpenAd() {
        synchronized (this) {
            // Stamps the time whenever it answers true, so a granted show restarts the interval;
            // with a 30000 ms interval and the last ad 20000 ms ago, 20000 > 30000 fails and false
            // comes back.
            if (System.currentTimeMillis() - lastTimeAdShown > adIntervalTime) {
                lastTimeAdShown = System.currentTimeMillis();
                return true;
            }
            return false;
        }
    }

    public void updateLastTimeAdShown() {
        lastTimeAdShown = System.currentTimeMillis();
    }

    public void updateLastTimeUnityAdShown(long timeRemain) {
        // Backdates the last show by timeRemain ms, so the next interval check passes that much
        // sooner; 5000 acts as if an ad ended five seconds ago.
        lastTimeAdShown = System.currentTimeMillis() - timeRemain;
    }

    /**
     * Destroy all ads.
     */
    public void destroy() {
        // Only the interstitial and rewarded kinds are released here; the app open manager is left
        // as is.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }

        if (rewardedInterstitialAd != null) {
            rewardedInterstitialAd.destroy();
            rewardedInterstitialAd = null;
        }
    }

    /**
     * Check if this interstitial is loaded.
     */
    public boolean isInterstitialAdLoaded() {
        // A missing interstitial triggers load() for all ads and answers false; otherwise the ad
        // answers and may itself start a load.
        if (interstitialAd == null) {
            load();
            return false;
        }
        return interstitialAd.isAdLoaded();
    }

    public boolean showInterstitialAd(Activity activity) {
        synchronized (this) {
            // Taking the lock on this again is allowed because Java monitors are reentrant, and
            // the callee locks the same object.
            return showInterstitialAd(activity, false);
        }

    }

    public boolean showInterstitialAd(Activity activity, boolean isForceShow) {
        return showInterstitialAd(activity, isForceShow, null);
    }

    public boolean showInterstitialAd(Activity activity, int adIntervalTime) {
        return showInterstitialAd(activity, adIntervalTime, null);
    }

    public boolean showInterstitialAd(Activity activity, BInterstitialAd.OnAdListener
            listener) {
        synchronized (this) {
            return showInterstitialAd(activity, false, listener);
        }
    }

    /**
     * Here adIntervalTime is a per-call interval in seconds that shadows the field, so 15 means
     * 15000 ms. Every false answer calls listener.onAdClosed, so callers can resume in one place
     * whether or not an ad appeared.
     */
    public boolean showInterstitialAd(Activity activity, int adIntervalTime, BInterstitialAd.OnAdListener listener) {
        synchronized (this) {
            if (interstitialAd == null) {
                load();
                if (listener != null) {
                    listener.onAdClosed();
                }
                return false;
            }
            if (System.currentTimeMillis() - lastTimeAdShown > adIntervalTime * 1000) {
                if (interstitialAd.showAd(activity, listener)) {
                    // Stamping on a successful show restarts the interval, and onAdClosed stamps
                    // again when the ad ends.
                    lastTimeAdShown = System.currentTimeMillis();
                    return true;
                }
            }
            if (listener != null) {
                listener.onAdClosed();
            }
            return false;
        }
    }

    /**
     * Show interstitial Ad.
     *
     * @param isForceShow: show without waiting for the ad interval if true
     * @return Is ad showing.
     */
    public boolean showInterstitialAd(Activity activity, boolean isForceShow,
                                      BInterstitialAd.OnAdListener listener) {
        // Returns false and closes the listener when no interstitial exists, when the interval has
        // not passed, or when the ad itself declines to show, for instance because it expired or
        // another full-screen ad is counted.
        synchronized (this) {
            if (interstitialAd == null) {
                if (listener != null) {
                    listener.onAdClosed();
                }
                load();
                return false;
            }
            // force show ignores the ad interval
            if (isForceShow) {
                if (interstitialAd.showAd(activity, listener)) {
                    lastTimeAdShown = System.currentTimeMillis();
                    return true;
                }
            } else {
                if (System.currentTimeMillis() - lastTimeAdShown > adIntervalTime) {
                    if (interstitialAd.showAd(activity, listener)) {
                        lastTimeAdShown = System.currentTimeMillis();
                        return true;
                    }
                }
            }
            if (listener != null) {
                listener.onAdClosed();
            }
            return false;
        }
    }

    /**
     * Returns false without calling the listener when no rewarded ad was built, that is when no
     * rewarded id was given or load() has not run.
     */
    public boolean showRewardedAd(Activity activity, BaseAd.IAdCallback listener) {
        if (rewardedAd != null) {
            return rewardedAd.showAd(activity, listener);
        }
        return false;
    }

    public boolean showRewardedInterstitialAd(Activity activity, BaseAd.IAdCallback listener) {
        if (rewardedInterstitialAd != null) {
            return rewardedInterstitialAd.showAd(activity, listener);
        }
        return false;
    }

    /**
     * These static switches delegate to BaseAd with a context; the interstitial and app open code
     * here checks isDisableAd before loading or showing.
     */
    public static void disableAd(Context context) {
        BaseAd.disableAd(context);
    }

    public static void enableAd(Context context) {
        BaseAd.enableAd(context);
    }

    public static boolean isDisableAd(Context context) {
        return BaseAd.isDisableAd(context);
    }

    public BInterstitialAd getInterstitialContainer(){
        return interstitialAd;
    }

    public static class AdmobBuilder {
        /**
         * Defaults: portrait app open ads, no interval, no app open or rewarded kinds, and sound
         * not muted.
         */
        private int orientation = AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT;
        private int adIntervalTime = 0;
        private boolean hasAppOpenAd = false;
        private boolean hasRewardInterstitialAd = false;
        private boolean hasRewardedAd = false;
        private boolean isMuted = false;
        private long interstitialAdTimeout = BInterstitialAd.AD_TIME_OUT; //ms
        private long nativeAdTimeout = PreloadNativeAdsList.AD_TIME_OUT; //ms

        private final Application application;
        private String bannerAdId;
        private String interstitialAdId;
        private String rewardedAdId;
        private String nativeAdId;
        private String openAdId;
        private String rewardedInterstitialAdId;

        public AdmobBuilder(Application application) {
            this.application = application;
        }

        public AdmobBuilder withBannerId(String bannerAdId) {
            this.bannerAdId = bannerAdId;
            return this;
        }

        public AdmobBuilder withInterstitialId(String interstitialAdId) {
            this.interstitialAdId = interstitialAdId;
            return this;
        }

        /**
         * Giving a rewarded id is the only way to enable the rewarded ad.
         */
        public AdmobBuilder withRewardedId(String rewardedAdId) {
            hasRewardedAd = true;
            this.rewardedAdId = rewardedAdId;
            return this;
        }

        public AdmobBuilder withNativeId(String nativeAdId) {
            this.nativeAdId = nativeAdId;
            return this;
        }

        public AdmobBuilder withOpenAdId(String openAdId) {
            this.openAdId = openAdId;
            return this;
        }

        public AdmobBuilder withRewardedInterstitialAd(String rewardedInterstitialAdId) {
            this.hasRewardInterstitialAd = true;
            this.rewardedInterstitialAdId = rewardedInterstitialAdId;
            return this;
        }

        public AdmobBuilder withOpenAdOrientation(@AppOpenAd.AppOpenAdOrientation int orientation) {
            this.orientation = orientation;
            return this;
        }

        public AdmobBuilder withAdIntervalTime(int adIntervalTime) {
            this.adIntervalTime = adIntervalTime;
            return this;
        }

        public AdmobManager build() {
            // Each build creates a new manager, so SDK initialization and the native timeout
            // update run again.
            return new AdmobManager(this);
        }

        public AdmobBuilder hasAppOpenAd(boolean hasAppOpenAd) {
            this.hasAppOpenAd = hasAppOpenAd;
            return this;
        }

        public AdmobBuilder setMuted(boolean isMuted) {
            this.isMuted = isMuted;
            return this;
        }

        /**
         * Takes seconds and stores milliseconds, so 5 becomes 5000.
         */
        public AdmobBuilder setInterstitialAdTimeout(long seconds) {
            this.interstitialAdTimeout = seconds * 1000;
            return this;
        }

        public AdmobBuilder setNativeAdTimeout(long seconds) {
            this.nativeAdTimeout = seconds * 1000;
            return this;
        }

    }

    @Override
    public void onUserEarnedReward() {
        if (adListener != null) {
            adListener.onUserEarnedReward();
        }
    }

    @Override
    public void onRewardedAdFailedToShow(String error) {
        if (adListener != null) {
            adListener.onRewardedAdFailedToShow(error);
        }
    }

    @Override
    public void onAdShowingOnScreenContent(Object ad) {
        if (adListener != null) {
            adListener.onAdShowingOnScreenContent(ad);
        }
    }

    @Override
    public void onAdClosed(Object ad) {
        if (adListener != null) {
            adListener.onAdClosed(ad);
        }
        // The interval is also measured from when an ad reports closing, not only from when it
        // showed, so a long ad does not eat into the gap.
        lastTimeAdShown = System.currentTimeMillis();
    }

    @Override
    public void onAdLoaded(Object ad) {
        if (adListener != null) {
            adListener.onAdLoaded(ad);
        }
    }

    @Override
    public void onAdFailedToLoad(Object ad, int code) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(ad, code);
        }
    }

    /**
     * Replaces any earlier listener, since only one receives forwarded callbacks.
     */
    public void setAdListener(BaseAd.IAdCallback adListener) {
        this.adListener = adListener;
    }

    public BaseAd.IAdCallback getAdListener() {
        return adListener;
    }
}
