/*
 * Loads and shows one rewarded ad through the Google Mobile Ads SDK; the builder supplies context,
 * ad unit id and callback. loadAd blocks overlapping loads with the shared isLoading flag, and the
 * load callback stores the result in mRewardedAd and reports it to the listener. showAd either
 * shows the stored ad, adding a full-screen callback that reloads after dismissal or a failed
 * show, or starts a load and returns false. The full-screen callback calls the injected
 * AdmobManager, so setAdManager must run before an ad is shown.
 */
package com.dallavan.core.adv2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Wraps one RewardedAd. Only one load runs at a time, and the last loaded ad stays in mRewardedAd
 * until it is shown, a failed load clears it or destroy runs.
 */
public class BRewardedAd extends BaseAd {
    private static final String TAG = BRewardedAd.class.getSimpleName();

    /**
     * Null while nothing is loaded, once the ad is on screen, after a failed load and after
     * destroy.
     */
    private RewardedAd mRewardedAd;

    protected BRewardedAd(Builder builder) {
        super(builder.mContext, builder.adUnitId, builder.adListener);
    }

    /**
     * Returns true only when a loaded ad was handed to the SDK. Otherwise it starts a load and
     * returns false, so the caller can try again later.
     */
    public boolean showAd(Activity activity, IAdCallback adListener) {
        Log.d(TAG, "showing rewarded ad");
        // Replaces the builder's listener for this show and for all later load results.
        this.adListener = adListener;

        if (mRewardedAd != null) {
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    Log.d(TAG, "onRewardedAdFailedToShow");
                    // mRewardedAd still holds the ad that failed to show, so a showAd call before
                    // this load finishes tries that same ad again.
                    loadAd();

                    if (BRewardedAd.this.adListener != null)
                        BRewardedAd.this.adListener.onRewardedAdFailedToShow(adError.getMessage());
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    Log.d(TAG, "onRewardedAdClosed");
                    admobManager.adDecrement();
                    loadAd();

                    if (BRewardedAd.this.adListener != null)
                        BRewardedAd.this.adListener.onAdClosed(BRewardedAd.this);

                    AdmobManager.getInstance().updateLastTimeAdShown();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    admobManager.adIncrement();
                    // Cleared once the ad is on screen, so a second showAd during display takes
                    // the load branch instead of showing the ad twice.
                    mRewardedAd = null;
                }
            });

            // Reads this.adListener only when the reward arrives, so the listener set by the
            // latest showAd gets it.
            mRewardedAd.show(activity, rewardItem -> {
                Log.d(TAG, "onUserEarnedReward");
                if (this.adListener != null)
                    this.adListener.onUserEarnedReward();
            });

            return true;
        } else {
            loadAd();
        }

        return false;
    }

    /**
     * Guards only on isLoading. Unlike BaseAd.loadAd it does not read the stored disable flag.
     */
    @Override
    public void loadAd() {
        if (isLoading.get()) {
            return;
        }

        // The flag stays true until a load callback below clears it, so every loadAd call in
        // between returns at once.
        isLoading.set(true);

        _loadAd();
    }

    @Override
    protected void _loadAd() {
        Log.d(TAG, "Loading rewarded ad");
        RewardedAd.load(mContext, adUnitId, createAdRequest(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                super.onAdLoaded(rewardedAd);
                Log.d(TAG, "onRewardedAdLoaded");
                mRewardedAd = rewardedAd;
                isLoading.set(false);

                if (adListener != null) {
                    adListener.onAdLoaded(BRewardedAd.this);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.d(TAG, "onRewardedAdFailedToLoad");
                // Any earlier loaded ad is dropped too, so after a failed load showAd has nothing
                // to show.
                mRewardedAd = null;
                isLoading.set(false);

                if (adListener != null) {
                    adListener.onAdFailedToLoad(BRewardedAd.this, loadAdError.getCode());
                }
            }
        });
    }

    /**
     * Only drops the reference, leaving isLoading alone, so a load still in flight can store a new
     * ad afterwards.
     */
    public void destroy() {
        if (mRewardedAd != null) {
            mRewardedAd = null;
        }
    }

    public static class Builder {
        private final Context mContext;
        private String adUnitId;
        private IAdCallback adListener;

        /**
         * Creates a builder for a rewarded video ad loader.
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

        public Builder withAdCallback(IAdCallback adCallback) {
            this.adListener = adCallback;
            return this;
        }

        public BRewardedAd build() {
            return new BRewardedAd(this);
        }
    }
}
