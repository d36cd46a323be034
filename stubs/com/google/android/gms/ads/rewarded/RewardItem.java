/*
 * Stand-in for Google Mobile Ads, written for this project (the ad service is not rebuilt).
 * The reward a rewarded ad grants; none is ever granted here.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
