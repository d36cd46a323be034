/*
 * Loads and shows one rewarded interstitial ad, created through a nested builder. Unlike the
 * rewarded wrapper, it attaches the full-screen callback as soon as an ad loads. It clears the
 * stored ad only when the ad closes or fails to show, not when it appears. A close starts a
 * reload, but a failed show does not, so the next showAd call starts that load. The callbacks call
 * the injected AdmobManager, so setAdManager must run before an ad is shown.
 */
package com.dallavan.core.adv2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

public class BRewardedInterstitialAd extends BaseAd {
    private static final String TAG = BRewardedInterstitialAd.class.getSimpleName();

    /**
     * Null until a load succeeds, and null again after a failed show or a close. A failed load
     * leaves any earlier ad in place.
     */
    private RewardedInterstitialAd rewardedInterstitialAd = null;

    protected BRewardedInterstitialAd(Builder builder) {
        super(builder.mContext, builder.adUnitId, builder.adListener);
    }

    /**
     * Returns true when the stored ad is handed to the SDK; otherwise it starts a load and returns
     * false. The field is not cleared on show, so it stays set until the ad closes or fails.
     */
    public boolean showAd(Activity activity, IAdCallback adListener) {
        Log.d(TAG, "showing BRewardedInterstitialAd");
        // The callbacks read adListener when they fire, so this listener receives the reward,
        // close and show-failure events.
        this.adListener = adListener;

        if (rewardedInterstitialAd != null) {
            rewardedInterstitialAd.show(activity, rewardItem -> {
                if (this.adListener != null) {
                    this.adListener.onUserEarnedReward();
                }
            });

            return true;
        } else {
            loadAd();
        }

        return false;
    }

    @Override
    public void loadAd() {
        if (isLoading.get()) {
            return;
        }
        isLoading.set(true);

        _loadAd();
    }

    @Override
    protected void _loadAd() {
        Log.d(TAG, "Loading RewardedInterstitialAd ad");
        RewardedInterstitialAd.load(mContext, adUnitId, createAdRequest(),
                new RewardedInterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(RewardedInterstitialAd ad) {
                        super.onAdLoaded(rewardedInterstitialAd);
                        rewardedInterstitialAd = ad;
                        isLoading.set(false);
                        // Installed once for each loaded ad. The callbacks refer to the field, not
                        // to ad, so they act on whatever ad is stored when they fire.
                        rewardedInterstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // No reload is started here, so the next showAd finds
                                        // null, returns false and begins the load.
                                        rewardedInterstitialAd = null;
                                        if (adListener != null)
                                            adListener.onRewardedAdFailedToShow(adError.getMessage());
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        admobManager.adIncrement();
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Pairs with the adIncrement made in
                                        // onAdShowedFullScreenContent.
                                        admobManager.adDecrement();
                                        // Cleared before loadAd, so a showAd call during the new
                                        // load finds null and cannot reuse the closed ad.
                                        rewardedInterstitialAd = null;
                                        loadAd();
                                        if (adListener != null)
                                            adListener.onAdClosed(BRewardedInterstitialAd.this);

                                        AdmobManager.getInstance().updateLastTimeAdShown();
                                    }
                                });
                        Log.d(TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // The stored ad is not touched here, so an ad loaded earlier and not yet
                        // shown can still be shown.
                        isLoading.set(false);

                        Log.e(TAG, "onAdFailedToLoad");

                        if (adListener != null)
                            adListener.onAdFailedToLoad(BRewardedInterstitialAd.this, loadAdError.getCode());
                    }
                });
    }

    /**
     * Drops the reference only; a load in flight can still store a fresh ad afterwards.
     */
    public void destroy() {
        if (rewardedInterstitialAd != null) {
            rewardedInterstitialAd = null;
        }
    }

    public static class Builder {
        private final Context mContext;
        private String adUnitId;
        private IAdCallback adListener;

        /**
         * Creates a builder for a rewarded interstitial ad loader.
         *
         * @param context The context.
         */
        public Builder(Context context) {
            mContext = context;
        }

        public Builder withAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder withAdCallback(IAdCallback callback) {
            this.adListener = callback;
            return this;
        }

        public BRewardedInterstitialAd build() {
            return new BRewardedInterstitialAd(this);
        }
    }
}
