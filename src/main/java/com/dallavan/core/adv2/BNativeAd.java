/*
 * Pairs a loaded native ad with the time it was fetched, in milliseconds, so holders can judge its
 * age.
 */
package com.dallavan.core.adv2;

import com.google.android.gms.ads.nativead.NativeAd;

public class BNativeAd {
    private NativeAd nativeAd;
    private long fetchedTimeMs;

    public BNativeAd(NativeAd nativeAd, long fetchedTimeMs) {
        this.nativeAd = nativeAd;
        this.fetchedTimeMs = fetchedTimeMs;
    }

    public long getFetchedTimeMs() {
        return fetchedTimeMs;
    }

    public void setFetchedTimeMs(long fetchedTimeMs) {
        this.fetchedTimeMs = fetchedTimeMs;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    /**
     * Callback for the outcome of a native ad load, carrying no ad or error details.
     */
    public interface OnAdListener {

        void onAdFailedToLoad();

        void onAdLoaded();

    }
}
