/*
 * Stand-in for Google Mobile Ads, written for this project (the ad service is not rebuilt).
 * The state MobileAds.initialize reports; this stand-in has no adapters to describe.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
