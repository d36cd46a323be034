package com.dallavan.app.mail.mailclient;

import android.app.Activity;

import com.dallavan.app.mail.mailclient.utils.Flog;

/**
 * The app's boundary to the ad consent flow. No consent SDK is part of the build, so there is no
 * consent form to request and nothing to gather.
 */
public class UMPController {
    private static final String TAG = "UMPController";
    private final Activity activity;

    public UMPController(Activity activity) {
        this.activity = activity;
    }

    public void requestConsentInfo() {
        Flog.d(TAG, "requestConsentInfo: no consent SDK, nothing to request for " + activity.getLocalClassName());
    }
}
