/*
 * Wraps one InterstitialAd with chained setters, a load that registers a listener and requests an
 * ad, and a show that displays a ready ad or starts a load instead. The listener passes load,
 * failure and close events on to an optional AdFullListener, shows the ad once when
 * showAfterLoaded is set, and after each close requests a new ad so the next show can find one
 * ready. The unit id has to be set before the first load.
 */
package com.dallavan.core;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobFullHelper {
    private Context mContext = null;
    private boolean isShowAd = true;
    private InterstitialAd mAd = null;
    /**
     * One-shot flag: cleared by the listener after the next load succeeds or fails.
     */
    private boolean showAdAfterLoadDone = false;
    private AdFullListener mAdListener = null;

    public AdmobFullHelper(Context context) {
        mContext = context;
        mAd = new InterstitialAd(mContext);
    }

    public static AdmobFullHelper init(Context context) {
        return new AdmobFullHelper(context);
    }

    public AdmobFullHelper setAdListener(AdFullListener adListener) {
        mAdListener = adListener;
        return this;
    }

    public AdmobFullHelper setEnableAd(boolean isShowAd) {
        this.isShowAd = isShowAd;
        return this;
    }

    public AdmobFullHelper setShowAfterLoaded(boolean showAdAfterLoadDone) {
        this.showAdAfterLoadDone = showAdAfterLoadDone;
        return this;
    }

    public AdmobFullHelper setAdUnitId(String idStr) {
        mAd.setAdUnitId(idStr);
        return this;
    }

    public void load() {
        // When disabled neither load nor show does anything.
        if (!isShowAd) return;
        AdRequest.Builder builder = new AdRequest.Builder();
        builder
                .addTestDevice("932BC0F3A6CE1358D9188149103BBE6E")
                .addTestDevice("763FDD86ECB4C08618E736044A27EA7B")
                .addTestDevice("7FC51DDEC19DAEA781D4E2C53347FC12")
                .addTestDevice("DBC4C6A3929266CC110D6AC957B37ED3")
                .addTestDevice("7F56C24A74D304D798BC4B26CBE48FA6")
                .addTestDevice("15708F0D300B92635D05A45249A33E17");
        builder.addTestDevice("E7C3E06787B388290A6C323EF2222F92");

        AdRequest adRequest = builder.build();
        // Every load call replaces the listener on the same InterstitialAd.
        mAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
                // Showing before clearing means only the first completed load after
                // setShowAfterLoaded(true) pops up; later loads, such as the reload after a close,
                // just wait for show.
                if (showAdAfterLoadDone) {
                    show();
                    showAdAfterLoadDone = false;
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(i);
                }
                if (showAdAfterLoadDone) {
                    // Cleared on failure too, so a later successful load does not show the ad
                    // unexpectedly.
                    showAdAfterLoadDone = false;
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (mAdListener != null) {
                    mAdListener.onAdClosed();
                }
                // A new request is built here because the shown interstitial is used up; the next
                // ad is preloaded for the following show.
                AdRequest.Builder builder = new AdRequest.Builder();
                builder.
                        addTestDevice("932BC0F3A6CE1358D9188149103BBE6E")
                        .addTestDevice("763FDD86ECB4C08618E736044A27EA7B")
                        .addTestDevice("7F56C24A74D304D798BC4B26CBE48FA6")
                        .addTestDevice("761118FD5FED942571390A8CFB409576")
                        .addTestDevice("15708F0D300B92635D05A45249A33E17");
                builder.addTestDevice("E7C3E06787B388290A6C323EF2222F92");

                AdRequest req = builder.build();
                mAd.loadAd(req);
            }
        });
        mAd.loadAd(adRequest);
    }

    public void show() {
        if (!isShowAd) return;
        // If the ad is not ready, load starts a request but does not set the auto-show flag, so
        // the ad appears only on a later show call.
        if (mAd.isLoaded()) {
            mAd.show();
        } else {
            Log.w("INTERSTITIAL", "NOT Done loading but show() called");
            load();
        }
    }

    public interface AdFullListener {
        void onAdClosed();

        void onAdLoaded();

        void onAdFailedToLoad(int i);
    }
}
