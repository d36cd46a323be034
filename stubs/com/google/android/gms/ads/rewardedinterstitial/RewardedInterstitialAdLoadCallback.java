/*
 * Stand-in for Google Mobile Ads, written for this project (the ad service is not rebuilt).
 * Reports the result of RewardedInterstitialAd.load; only onAdFailedToLoad is ever called here.
 */
package com.google.android.gms.ads.rewardedinterstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedInterstitialAdLoadCallback extends AdLoadCallback<RewardedInterstitialAd> {
}
