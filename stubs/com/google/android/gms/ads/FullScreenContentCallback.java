/*
 * Stand-in for Google Mobile Ads, written for this project (the ad service is not rebuilt).
 * Events of a shown full-screen ad; every method is a no-op to override. No ad is ever shown
 * in this stand-in, so none of them is called.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdImpression() {
    }

    public void onAdClicked() {
    }
}
