/*
 * Stand-in for Google Mobile Ads, written for this project (the ad service is not rebuilt).
 * Banner and native ad events; every method is a no-op to override. In this stand-in only
 * onAdFailedToLoad is ever called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}
