/*
 * Stand-in for Google Mobile Ads, written for this project (the ad service is not rebuilt).
 * The frame a native ad is drawn in: a plain FrameLayout that layouts can inflate; it shows
 * only its children.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
