/*
 * Wraps Firebase Analytics in a single shared instance so that ad code can log named events
 * through static-style calls. start must run with a Context before anything is logged. Until then
 * mFirebaseAnalytics is null and every log call silently does nothing. Each ad hook in the
 * companion maps to one fixed event name and sends no parameters.
 */
package com.dallavan.app.mail.mailclient.utils

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseHelper private constructor() {
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var mContext: Context? = null

    /**
     * Sets up the analytics instance that every logEvent call reads. A later call replaces both
     * the stored context and the analytics instance.
     */
    fun start(context: Context) {
        mContext = context
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    companion object {
        @JvmStatic
        val instance: FirebaseHelper
            get() = Holder.INSTANCE

        private fun logEvent(eventName: String, param: Bundle?) {
            instance.mFirebaseAnalytics?.logEvent(eventName, param)
        }


        @JvmStatic
        fun logEvent(eventName: String) {
            // The null-safe call turns logging before start into a no-op rather than an error.
            instance.mFirebaseAnalytics?.logEvent(eventName, null)
        }


        fun onBannerAdClicked() {
            logEvent("admob_banner_clicked")
        }

        fun onBannerAdFailedToLoad() {
            logEvent("admob_banner_load_failed")
        }

        fun onBannerAdImpr() {
            logEvent("admob_banner_impr")
        }

        fun onUnityFullAdLoadFailed() {
            logEvent("unity_full_ad_load_failed")
        }

        fun onUnityFullAdLoaded(placementId: String) {
            logEvent("unity_full_ad_loaded")
        }

        fun onUnityFullAdShowFailed() {
            logEvent("unity_full_ad_show_failed")
        }

        fun onUnityFullAdImpr() {
            logEvent("unity_full_ad_impr")
        }

        fun onUnityFullAdClicked() {
            logEvent("unity_full_ad_clicked")
        }

        fun onBannerUnityLoaded() {
            logEvent("unity_banner_loaded")
        }

        fun onBannerUnityClicked() {
            logEvent("unity_banner_clicked")
        }

        fun onBannerUnityLoadFailed() {
            logEvent("unity_banner_load_failed")
        }

    }


    /**
     * Holder is initialized on the first access to instance, so the singleton is created lazily
     * and JVM class initialization creates it once.
     */
    private object Holder {
        val INSTANCE = FirebaseHelper()
    }
}
