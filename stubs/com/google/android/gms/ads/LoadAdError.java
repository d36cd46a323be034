/*
 * Stand-in for Google Mobile Ads, written for this project (the ad service is not rebuilt).
 * The error a failed load reports; here every load fails with code 3, "No fill.".
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
