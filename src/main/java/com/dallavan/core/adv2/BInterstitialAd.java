/*
 * Wraps one Google interstitial with an age limit and ties its display to AdmobManager's
 * full-screen counter. _loadAd() requests an ad and records when it arrived. showAd() shows it
 * only while ads are enabled, the ad is younger than the timeout and no other full-screen ad is
 * counted, and otherwise asks for a new load. The content callback drops the held ad as soon as it
 * is on screen, and on dismissal lowers the counter and loads the next one. Load results go to the
 * base-class listener, and per-call OnAdListener events go to the caller.
 */
package com.dallavan.core.adv2;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class BInterstitialAd extends BaseAd {
    public static final long AD_TIME_OUT = 10 * 60 * 1000; //  10 minutes
    private InterstitialAd mInterstitialAd;
    /**
     * Guards calls to the shared listener and the reload after dismissal, so they do not
     * interleave with load callbacks.
     */
    private final Object syncLock = new Object();
    /**
     * Maximum age of a loaded ad at show time; setTimeoutMs replaces it.
     */
    private long adTimeoutMs = AD_TIME_OUT;
    private long adLoadedTime = 0L;
    protected BInterstitialAd(Builder builder) {
        super(builder.mContext, builder.adUnitId, builder.adListener);
    }

    /**
     * @return true if the interstitial ad is shown on the screen.
     */
    public boolean showAd(Activity activity, OnAdListener listener) {
        if (isDisableAd(mContext)) {
            return false;
        }
        if (mInterstitialAd != null) {
            // reload when the loaded ad has expired
            if (System.currentTimeMillis() - adLoadedTime > adTimeoutMs) {
                loadAd();
                return false;
            }
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    // Balances the adIncrement made after show().
                    admobManager.adDecrement();
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    isLoading.set(false);
                    admobManager.adDecrement();
                    synchronized (syncLock) {
                        if (adListener != null) {
                            // With AdmobManager as the listener, this also stamps the close time
                            // used by the interval check.
                            adListener.onAdClosed(BInterstitialAd.this);
                        }
                        // Starts fetching the next ad, since the shown one was dropped in
                        // onAdShowedFullScreenContent.
                        loadAd();
                    }
                    if (listener != null) {
                        // The caller hears about dismissal first, then onAdClosed.
                        listener.onAdDismissedFullScreenContent();
                        listener.onAdClosed();
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    if (adListener != null) {
                        adListener.onAdShowingOnScreenContent(BInterstitialAd.this);
                    }
                    // Dropping the reference once the ad is shown means a second showAd cannot
                    // reuse it, and isAdLoaded reports false and loads until the next ad arrives.
                    mInterstitialAd = null;
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    if (listener != null) {
                        listener.onAdImpression();
                    }
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                }
            });
            // When another full-screen ad is counted, this one stays unshown and a load is
            // requested instead.
            if (admobManager.getAdCounter() == 0) {
                mInterstitialAd.show(activity);
                // Counted right after show(), so the counter stays non-zero until
                // onAdDismissedFullScreenContent or onAdFailedToShowFullScreenContent lowers it.
                admobManager.adIncrement();
                return true;
            }
            else{
                loadAd();
            }
        } else {
            loadAd();
        }
        return false;
    }

    public void setTimeoutMs(long adTimeoutMs) {
        this.adTimeoutMs = adTimeoutMs;
    }

    protected void destroy() {
        if (mInterstitialAd != null) {
            mInterstitialAd = null;
        }
    }

    @Override
    protected void _loadAd() {
        if (isDisableAd(mContext)) {
            return;
        }
        InterstitialAd.load(mContext,
                adUnitId,
                createAdRequest(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        mInterstitialAd = interstitialAd;
                        // Stamped here so showAd can measure the ad's age against adTimeoutMs.
                        adLoadedTime = System.currentTimeMillis();
                        isLoading.set(false);
                        synchronized (syncLock) {
                            if (adListener != null) {
                                adListener.onAdLoaded(BInterstitialAd.this);
                            }
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // Clearing the ad on failure makes showAd and isAdLoaded start another
                        // load on their next call.
                        mInterstitialAd = null;
                        isLoading.set(false);
                        synchronized (syncLock) {
                            if (adListener != null) {
                                adListener.onAdFailedToLoad(BInterstitialAd.this, loadAdError.getCode());
                            }
                        }
                    }
                });
    }

    public boolean isAdLoaded(){
        // Reports only whether an ad object is held; its age is checked in showAd.
        if (mInterstitialAd == null){
            loadAd();
            return false;
        }
        return true;
    }

    /**
     * Every method has an empty body, so callers override only the events they need.
     */
    public abstract static class OnAdListener {

        public void onAdDismissedFullScreenContent() {
        }

        public void onAdImpression() {
        }

        public void onAdClicked() {
        }

        public void onAdClosed() {
        }

    }

    public static class Builder {
        private final Context mContext;

        private IAdCallback adListener;
        private String adUnitId;

        public Builder(Context context) {
            this.mContext = context;
        }

        public Builder withAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder withAdCallback(IAdCallback callback) {
            this.adListener = callback;
            return this;
        }

        public BInterstitialAd build() {
            return new BInterstitialAd(this);
        }
    }
}
