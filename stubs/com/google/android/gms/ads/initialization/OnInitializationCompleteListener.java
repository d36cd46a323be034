/*
 * Stand-in for Google Mobile Ads, written for this project (the ad service is not rebuilt).
 * Told when MobileAds.initialize has finished.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
