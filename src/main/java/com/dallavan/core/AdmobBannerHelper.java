/*
 * Builds an AdMob banner, adds it hidden to a container and loads it on demand. The constructor
 * creates the AdView, inflates the container layout into placeContainer and adds the view as GONE;
 * chained setters then set size, unit id, listener and the enable flag, and loadAd sends the
 * request. Size and unit id must be set before loadAd, as AdView requires. The view turns visible
 * only when a load succeeds, and both outcomes are passed on to an optional AdBannerListener.
 */
package com.dallavan.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdmobBannerHelper {
    private AdView adView = null;
    private AdBannerListener adListener;
    private Context mContext = null;
    private boolean isShowAd = true;

    public AdmobBannerHelper(Context context, ViewGroup placeContainer) {
        mContext = context;
        adView = new AdView(mContext);
        // With attachToRoot true, inflate returns placeContainer itself, so the AdView becomes its
        // child after the inflated layout.
        ViewGroup contentGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.lib_crs_admob_container, placeContainer, true);
        if (isShowAd) {
            contentGroup.addView(adView);
            // Kept hidden so no empty space is shown before an ad arrives.
            adView.setVisibility(View.GONE);
        }
    }

    public static AdmobBannerHelper init(Context context, ViewGroup placeContainer) {
        return new AdmobBannerHelper(context, placeContainer);
    }

    public AdmobBannerHelper setAdListener(AdBannerListener adListener) {
        this.adListener = adListener;
        return this;
    }

    public AdmobBannerHelper setAdSize(AdSize adSize) {
        adView.setAdSize(adSize);
        return this;
    }

    public AdmobBannerHelper setEnableAd(boolean isShowAd) {
        this.isShowAd = isShowAd;
        return this;
    }

    public AdmobBannerHelper setAdUnitId(String idStr) {
        adView.setAdUnitId(idStr);
        return this;
    }

    public void loadAd() {
        // When disabled no request is made and the view stays GONE.
        if (!isShowAd) return;
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("761118FD5FED942571390A8CFB409576")
                .addTestDevice("DBC4C6A3929266CC110D6AC957B37ED3")
                .addTestDevice("15708F0D300B92635D05A45249A33E17")
                .addTestDevice("76A9A2267670A19B0B186DC43EF7A910")
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        // Each loadAd call installs a fresh listener, replacing the previous one.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A failed load leaves visibility unchanged, so a banner that never loaded stays
                // hidden.
                adView.setVisibility(View.VISIBLE);
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if (adListener != null) {
                    adListener.onAdFailedToLoad(i);
                }
            }
        });
        adView.loadAd(adRequest);
    }

    public interface AdBannerListener {
        void onAdLoaded();

        void onAdFailedToLoad(int i);
    }
}
