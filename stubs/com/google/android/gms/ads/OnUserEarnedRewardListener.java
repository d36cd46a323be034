/*
 * Stand-in for Google Mobile Ads, written for this project (the ad service is not rebuilt).
 * Told when the user earns a reward; no rewarded ad is ever shown here.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
