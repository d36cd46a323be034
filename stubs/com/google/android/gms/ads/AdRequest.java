/*
 * Stand-in for Google Mobile Ads, written for this project (the ad service is not rebuilt).
 * An ad request carries nothing; every load made with it reports ERROR_CODE_NO_FILL.
 */
package com.google.android.gms.ads;

public class AdRequest {
    /** The code every load in this stand-in fails with. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
