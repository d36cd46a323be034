/*
 * Stand-in for Google Mobile Ads, written for this project (the ad service is not rebuilt).
 * Result of a full-screen ad load; both methods are no-ops to override. In this stand-in only
 * onAdFailedToLoad is ever called.
 */
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
