/*
 * Places a banner AdView inside a container the caller supplies and reveals it once an ad arrives.
 * The constructor adds the view, hides both the view and the container, and installs a listener.
 * That listener clears isLoading, makes both visible unless ads are disabled, and notifies the
 * callback. Loading goes through the inherited BaseAd.loadAd, which calls _loadAd here. Static
 * helpers compute adaptive sizes to pass to the builder.
 */
package com.dallavan.core.adv2;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class BannerAd extends BaseAd {
    private final AdView adView;
    private final ViewGroup parentView;

    private BannerAd(Builder builder) {
        super(builder.mContext, builder.adUnitId, builder.adListener);
        this.parentView = builder.parentView;
        this.adListener = builder.adListener;

        this.adView = new AdView(mContext);
        adView.setAdSize(builder.size);
        adView.setAdUnitId(adUnitId);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        adView.setLayoutParams(params);
        parentView.addView(adView);

        // Both stay GONE until an ad loads, so an empty banner takes no layout space.
        parentView.setVisibility(View.GONE);
        adView.setVisibility(View.GONE);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                isLoading.set(false);

                // Checked again when the ad arrives. An ad that loads after disableAd stays
                // hidden, and the callback gets no onAdLoaded.
                if (isDisableAd(mContext)) return;

                adView.setVisibility(View.VISIBLE);
                parentView.setVisibility(View.VISIBLE);
                if (adListener != null) {
                    adListener.onAdLoaded(BannerAd.this);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                isLoading.set(false);

                if (adListener != null) {
                    adListener.onAdFailedToLoad(BannerAd.this, loadAdError.getCode());
                }
            }
        });
    }

    /**
     * Only the AdView becomes visible and the container keeps its state, so before a successful
     * load the banner still does not appear.
     */
    public boolean showAd() {
        adView.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Hides only the AdView; the container stays visible, with nothing showing inside it.
     */
    public void hideAd() {
        adView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the SDK view, which stays attached to parentView.
        adView.destroy();
    }

    @Override
    protected void _loadAd() {
        if (isDisableAd(mContext)) return;

        adView.loadAd(createAdRequest());
    }

    public static AdSize getAdaptiveSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp. A 1080 px wide screen at density 2.75 gives 392.7, and the int
        // cast cuts it to 392.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    public static AdSize getInlineAdaptiveSize(Context context) {
        // Passes a fixed width of 320 instead of the screen width.
        return AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, 320);
    }


    public static class Builder {
        private final Context mContext;
        private String adUnitId;
        private AdSize size;
        private IAdCallback adListener;
        private ViewGroup parentView;

        /**
         * Creates a builder for a banner ad loader.
         *
         * @param context The context.
         */
        public Builder(Context context) {
            mContext = context;
        }

        public Builder withAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder withBannerSize(AdSize size) {
            this.size = size;
            return this;
        }

        public Builder withParentView(ViewGroup parentView) {
            this.parentView = parentView;
            return this;
        }

        public Builder withAdCallback(IAdCallback adCallback) {
            this.adListener = adCallback;
            return this;
        }

        /**
         * parentView must be set first, because the constructor adds the banner to it straight
         * away and a null container throws a NullPointerException.
         */
        public BannerAd buildBannerAd() {
            return new BannerAd(this);
        }
    }
}
