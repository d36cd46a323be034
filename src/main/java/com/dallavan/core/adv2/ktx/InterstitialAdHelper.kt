/*
 * Keeps one preloaded AdMob interstitial in a singleton and shows it no sooner than an interval
 * after the last close. loadAd records the ad unit and the premium flag, and stores a loaded ad in
 * mInterstitialAd. showAd checks the premium flag and the cool-down, attaches a content callback,
 * and then either shows the ad or starts a new load. Each path in showAd that does not display the
 * ad calls the caller's onAdClosed immediately, so callers resume their flow from that one
 * callback. When a shown ad is dismissed, the close time is recorded and the next ad is loaded
 * with the same unit.
 */
package com.dallavan.core.adv2.ktx

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialAdHelper {

    var adUnitId: String? = null
    var isPremium: Boolean = false

    private constructor()

    private object Holder {
        val INSTANCE = InterstitialAdHelper()
    }

    /**
     * Starts at 0, so the first showAd is not held back by the cool-down.
     */
    var lastTimeAdClosed: Long = 0L
    var mInterstitialAd: InterstitialAd? = null
    /**
     * Defaults to 15 s. setAdIntervalTime changes it for later showAd calls.
     */
    private var adIntervalTime = AD_TIME_INTERVAL

    fun updateLastTimeAdClosed(time: Long) {
        lastTimeAdClosed = time
    }

    fun setAdIntervalTime(intervalTimeMs: Long) {
        adIntervalTime = intervalTimeMs
    }
    companion object {
        @JvmStatic
        val instance: InterstitialAdHelper
            get() = Holder.INSTANCE
        private const val AD_TIME_INTERVAL: Long = 15 * 1000 // 15 seconds
    }

    /**
     * A premium call stores the flag and returns without loading, which also makes later showAd
     * calls skip the ad. A null context skips the request but still saves the unit id.
     */
    fun loadAd(context: Context?, adUnitId: String, isPremium: Boolean = false, cb: InterstitialAdLoadCallback? = null) {
        this.adUnitId = adUnitId
        this.isPremium = isPremium
        if (isPremium) return
        val adRequest = AdRequest.Builder().build()
        context?.let {
            InterstitialAd.load(it, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mInterstitialAd = null
                    cb?.onAdFailedToLoad(adError)
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                    cb?.onAdLoaded(interstitialAd)
                }
            })
        }

    }

    fun showAd(activity: Activity?, cb: AdListener? = null) {
        if (isPremium) {
            cb?.onAdClosed()
            return
        } else if (System.currentTimeMillis() - lastTimeAdClosed < adIntervalTime) {
            cb?.onAdClosed()
            return
        }

        // With no ad loaded, this assignment is skipped and control falls through to the reload
        // branch below.
        mInterstitialAd?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    cb?.onAdClicked()
                }

                override fun onAdDismissedFullScreenContent() { // Called when fullscreen content is dismissed.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    mInterstitialAd = null
                    lastTimeAdClosed = System.currentTimeMillis()
                    // Reloads with the stored unit and flag, passing no callback, so the next
                    // showAd has an ad ready.
                    if (adUnitId != null) loadAd(activity?.applicationContext, adUnitId!!, isPremium)
                    cb?.onAdClosed()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) { // Called when fullscreen content failed to show.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    mInterstitialAd = null
                    cb?.onAdClosed()
                }

                override fun onAdImpression() {
                    // Called when an impression is recorded for an ad.
                    cb?.onAdImpression()
                }

                override fun onAdShowedFullScreenContent() { // Called when fullscreen content is shown.
                    cb?.onAdOpened()
                }
            }
        // When the ad is not ready or there is no activity, a load starts for next time and the
        // caller is released at once through onAdClosed.
        if (mInterstitialAd != null && activity != null) {
            mInterstitialAd?.show(activity)
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.")
            adUnitId?.let {
                loadAd(activity?.applicationContext, it, isPremium)
            }
            cb?.onAdClosed()
        }
    }


}
