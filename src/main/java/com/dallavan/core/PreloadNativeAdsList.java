/*
 * Keeps a process-wide singleton cache of AdMob native ads, each wrapped in a BNativeAd together
 * with the time it arrived. loadAds fills the list in a batch and reports each result to an
 * optional listener. get and getRandomAd hand ads out; when the chosen ad is older than
 * adTimeoutMs they remove it from the list and request one replacement through loadAd. get,
 * getRandomAd, destroy and both loader callbacks serialize on lock.
 */
package com.dallavan.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dallavan.core.adv2.AdmobManager;
import com.dallavan.core.adv2.BNativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PreloadNativeAdsList {

    /**
     * 10 * 60 * 1000 = 600,000 ms, i.e. ten minutes; the default age after which a cached ad is
     * replaced.
     */
    public static final long AD_TIME_OUT = 10 * 60 * 1000;
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile PreloadNativeAdsList sInstance = null;

    private long adTimeoutMs = AD_TIME_OUT;

    private final Object lock = new Object();

    private final List<BNativeAd> nativeAdList;

    private PreloadNativeAdsList() {
        nativeAdList = new ArrayList<>();
    }

    /**
     * The outer check skips locking once the instance exists; the inner check under the class lock
     * stops two racing threads from both constructing one.
     */
    public static PreloadNativeAdsList getInstance() {
        if (sInstance == null) {
            synchronized (PreloadNativeAdsList.class) {
                if (sInstance == null) {
                    sInstance = new PreloadNativeAdsList();
                }
            }
        }
        return sInstance;
    }

    public void add(NativeAd nativeAd) {
        nativeAdList.add(new BNativeAd(nativeAd, System.currentTimeMillis()));
    }

    /**
     * Returns null for an empty list or an index outside 0..size-1. An expired ad is still
     * returned to this caller, but it is removed and a replacement is requested, so later indices
     * shift down by one. Example: with the default timeout, an ad fetched 11 minutes ago gives dif
     * = 660,000 > 600,000.
     */
    @Nullable
    public NativeAd get(Context context, int index) {
        synchronized (lock) {
            if (nativeAdList.isEmpty() || index < 0 || index >= nativeAdList.size()) {
                return null;
            }

            BNativeAd ad = nativeAdList.get(index);
            long dif = System.currentTimeMillis() - ad.getFetchedTimeMs();

            if (dif > adTimeoutMs) {
                nativeAdList.remove(index);
                loadAd(context);
            }

            return ad.getNativeAd();
        }
    }

    /**
     * Picks an index uniformly from 0..size-1 using a new Random on each call, then applies the
     * same expiry handling as get.
     */
    @Nullable
    public NativeAd getRandomAd(Context context) {
        synchronized (lock) {
            if (nativeAdList.isEmpty()) {
                return null;
            }

            int index = new Random().nextInt(nativeAdList.size());
            BNativeAd ad = nativeAdList.get(index);
            long dif = System.currentTimeMillis() - ad.getFetchedTimeMs();

            if (dif > adTimeoutMs) {
                nativeAdList.remove(index);
                loadAd(context);
            }

            return ad.getNativeAd();
        }
    }

    /**
     * Returns the live backing list, not a copy.
     */
    @NonNull
    public List<BNativeAd> getAll() {
        return nativeAdList;
    }

    /**
     * Destroys every wrapped NativeAd, then empties the list.
     */
    public void destroy() {
        synchronized (lock) {
            for (BNativeAd ad : nativeAdList) {
                ad.getNativeAd().destroy();
            }
            nativeAdList.clear();
        }
    }

    public boolean isEmpty() {
        return nativeAdList.isEmpty();
    }

    public int size() {
        return nativeAdList.size();
    }

    /**
     * Requests a single ad and sets no failure listener, so a failed request leaves the list one
     * ad shorter. A null context returns without loading.
     */
    private void loadAd(Context context) {
        if(context == null) return;
        AdLoader adLoader = new AdLoader.Builder(context, AdmobManager.getInstance().getNativeAdId())
            .forNativeAd(nativeAd -> {
                synchronized (lock) {
                    nativeAdList.add(new BNativeAd(nativeAd, System.currentTimeMillis()));
                }
            })
            .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * numberNative is passed to AdLoader.loadAds as the batch count. onAdLoaded fires once for
     * each ad that arrives, after it is stored; onAdFailedToLoad fires on failure.
     */
    public void loadAds(Context context, int numberNative, BNativeAd.OnAdListener listener) {
        AdLoader adLoader = new AdLoader.Builder(context, AdmobManager.getInstance().getNativeAdId())
                .forNativeAd(nativeAd -> {
                    synchronized (lock) {
                        nativeAdList.add(new BNativeAd(nativeAd, System.currentTimeMillis()));
                    }
                    if(listener != null) {
                        listener.onAdLoaded();
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        if(listener != null) {
                            listener.onAdFailedToLoad();
                        }
                    }
                })
                .build();
        adLoader.loadAds(new AdRequest.Builder().build(), numberNative);
    }

    /**
     * Takes effect on later get and getRandomAd calls. The comparison is strict, so with 0 any ad
     * at least 1 ms old counts as expired.
     */
    public void setAdTimeoutMs(long adTimeoutMs) {
        this.adTimeoutMs = adTimeoutMs;
    }
}
