/*
 * Keeps one process-wide cache of Google Mobile Ads native ads for a single ad unit.
 * preloadNativeAds asks an AdLoader for a batch, and each ad that arrives is stored with its load
 * time, up to MAX_NATIVE_AD entries. getRandomNativeAd picks a cached ad; an ad older than
 * AD_TIMEOUT is dropped, and an expired or empty slot triggers a one-ad reload on the main thread
 * 500 ms later. The ad unit id and premium flag are kept from the last call and reused by those
 * reloads, so preloadNativeAds must run first for reloads to happen.
 */
package com.dallavan.core.adv2.ktx

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import kotlin.random.Random
import kotlin.random.nextInt

class NativeAdHolder private constructor() {

    companion object{
        @JvmStatic
        fun getInstance(): NativeAdHolder {
            return Holder.instance
        }

        const val MAX_NATIVE_AD = 3

        /**
         * 15 minutes in milliseconds: 15 * 60 * 1000 = 900000.
         */
        private const val AD_TIMEOUT = 15 * 60 * 1000L
    }

    /**
     * Created on first getInstance call; JVM class initialization makes that creation happen once.
     */
    private object Holder {
        val instance = NativeAdHolder()
    }

    private val nativeAdList = mutableListOf<NativeAdObject>()

    private data class NativeAdObject(
        val nativeAd: NativeAd,
        val loadedTimeMs: Long,
    )

    private var adUnitId: String? = null
    private var isPremium = false

    private val mHandler = Handler(Looper.getMainLooper())

    fun preloadNativeAds(
        context: Context?,
        adUnitId: String,
        isPremium: Boolean = false,
        cb: AdListener? = null,
        maxNativeAd: Int = MAX_NATIVE_AD
    ) {
        this.isPremium = isPremium
        this.adUnitId = adUnitId

        if (isPremium) return

        // The cap is always MAX_NATIVE_AD; maxNativeAd only sets how many ads one request asks
        // for.
        if (nativeAdList.size >= MAX_NATIVE_AD) return

        // With a null context no loader is built and nothing is requested.
        val adLoader = context?.let {
            AdLoader.Builder(it, adUnitId)
        }
            ?.forNativeAd {
                // Same lock as getRandomNativeAd and size; ads arriving once the cache is full are
                // discarded.
                synchronized(this@NativeAdHolder) {
                    if (nativeAdList.size < MAX_NATIVE_AD) {
                        nativeAdList.add(
                            NativeAdObject(
                                nativeAd = it,
                                loadedTimeMs = System.currentTimeMillis()
                            )
                        )
                    }
                }
            }
            ?.withAdListener(object : AdListener() {
                // Each event is only forwarded to the optional caller listener.
                override fun onAdClicked() {
                    cb?.onAdClicked()
                }

                override fun onAdImpression() {
                    cb?.onAdImpression()
                }

                override fun onAdLoaded() {
                    cb?.onAdLoaded()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    cb?.onAdFailedToLoad(error)
                }
            })
            ?.build()

        adLoader?.loadAds(
            AdRequest.Builder().build(),
            maxNativeAd
        )
    }

    fun getRandomNativeAd(context: Context?, isPremium: Boolean = false): NativeAd? {

        synchronized(this) {
            this.isPremium = isPremium
            if (isPremium) return null

            // cur changes every 100 seconds. Example: cur 17000000 plus random 42 gives i
            // 17000042, and with 3 cached ads the index is 17000042 % 3 = 2.
            val cur = System.currentTimeMillis() / 100000L
            val i = Random.nextInt(0..100) + cur.toInt()

            return if (nativeAdList.isNotEmpty()) {
                val adObj = nativeAdList[i % nativeAdList.size]
                // An expired ad is still returned once, then replaced by a fresh load
                if (System.currentTimeMillis() - adObj.loadedTimeMs > AD_TIMEOUT) {
                    nativeAdList.removeAt(i % nativeAdList.size)
                    // The reload runs on the main looper and requests a single ad to refill the
                    // freed slot.
                    mHandler.postDelayed({
                        adUnitId?.let {
                            preloadNativeAds(context, it, isPremium, maxNativeAd = 1)
                        }
                    }, 500)
                }
                adObj.nativeAd
            } else {
                // An empty cache returns null now; a later call may find the reloaded ad.
                mHandler.postDelayed({
                    adUnitId?.let {
                        preloadNativeAds(context, it, isPremium, maxNativeAd = 1)
                    }
                }, 500)
                null
            }
        }
    }

    fun size(): Int = synchronized(this) { nativeAdList.size }
}
