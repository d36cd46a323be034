/*
 * Stand-in for Google Mobile Ads, written for this project (the ad service is not rebuilt).
 * A native ad; AdLoader never delivers one here, so no implementation exists.
 */
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
