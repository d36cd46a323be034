/*
 * Stand-in for Google Mobile Ads, written for this project (the ad service is not rebuilt).
 * Reports the result of RewardedAd.load; only onAdFailedToLoad is ever called here.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
