/*
 * Places one AdMob banner in a container supplied by the caller, and keeps the container hidden
 * until an ad actually loads. Unless the user is premium, the constructor creates the AdView and
 * adds it to the container. loadBanner then waits for the container's first global layout, so that
 * its width is known. It sizes the ad as anchored adaptive or as inline adaptive, and forwards
 * every ad callback to the caller's listener. For premium users no AdView is created and
 * loadBanner returns at once, so the container stays gone.
 */
package com.dallavan.core.adv2.ktx

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class BannerAdHelper {
    enum class Type {
        Anchored, Inline
    }

    private var adUnitId: String
    val adContainerView: FrameLayout?
    val adListener: AdListener?
    private lateinit var adView: AdView
    private var activity: Activity
    /**
     * Makes the layout listener configure and request the ad only on its first pass. The listener
     * is never removed, so later layouts still call it and return early.
     */
    private var initialLayoutComplete = false
    private var isPremium = false

    constructor(
        activity: Activity,
        adContainerView: FrameLayout?,
        adUnitId: String,
        adListener: AdListener?,
        isPremium: Boolean = false
    ) {
        this.activity = activity
        this.isPremium = isPremium
        this.adUnitId = adUnitId

        this.adListener = adListener
        this.adContainerView = adContainerView
        if (!isPremium) {
            adView = AdView(activity.applicationContext)
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER_HORIZONTAL
            adView.layoutParams = params

            adContainerView?.addView(adView)
        }
        // Hidden in every case. Only a successful load in loadBanner makes the container visible
        // again.
        adContainerView?.visibility = View.GONE
    }


    /**
     * If adContainerView is null, no listener is registered and nothing ever loads.
     */
    fun loadBanner(type: Type = Type.Anchored) {
        if (isPremium) return
        // Load once, after the container has been laid out.
        adContainerView?.viewTreeObserver?.addOnGlobalLayoutListener {
            if (initialLayoutComplete) {
                return@addOnGlobalLayoutListener
            }
            initialLayoutComplete = true

            adView.adUnitId = adUnitId

            when (type) {
                Type.Anchored -> {
                    adView.setAdSize(adSize)
                }
                else -> {
                    // Inline banners use a fixed maximum width of 320 dp instead of the measured
                    // container width.
                    adView.setAdSize(
                        AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(
                            activity.applicationContext,
                            320
                        )
                    )
                }
            }
            val adRequest: AdRequest = AdRequest.Builder().build()
            // Wraps the caller's listener so that container visibility follows load success or
            // failure before the caller is notified.
            adView.adListener = object : AdListener() {
                override fun onAdClicked() {
                    adListener?.onAdClicked()
                }

                override fun onAdOpened() {
                    adListener?.onAdOpened()
                }

                override fun onAdClosed() {
                    adListener?.onAdClosed()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adContainerView?.visibility = View.GONE
                    adListener?.onAdFailedToLoad(adError)
                }

                override fun onAdImpression() {
                    adListener?.onAdImpression()
                }

                override fun onAdLoaded() {
                    adContainerView?.visibility = View.VISIBLE
                    adListener?.onAdLoaded()
                }
            }
            adView.loadAd(adRequest)
        }
    }

    /**
     * Computed at call time from the container's measured width in pixels. It falls back to the
     * window width when the container is missing or has zero width. Example: a 1080 px container
     * at density 2.75 gives 392 dp after truncation.
     */
    private val adSize: AdSize
        get() {
            // Determine the screen width (less decorations) to use for the ad width.
            val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30 and above reads the current window bounds. Older versions read the
                // default display's metrics. Only the width is used below.
                activity.windowManager.currentWindowMetrics.bounds
            } else {
                val outMetrics = DisplayMetrics()
                activity.windowManager.defaultDisplay.getMetrics(outMetrics)
                val heightPixels = outMetrics.heightPixels
                val widthPixels = outMetrics.widthPixels
                Rect(0, 0, widthPixels, heightPixels)
            }
            var adWidthPixels = adContainerView?.width?.toFloat() ?: 0f
            if (adWidthPixels == 0f) {
                adWidthPixels = bounds.width().toFloat()
            }
            val density = activity.applicationContext.resources.displayMetrics.density
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                activity.applicationContext,
                adWidth
            )
        }
}
