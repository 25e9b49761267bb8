/*
 * Manages one anchored adaptive banner: loadAd creates a single AdView on first use, sizes it to
 * the window width, and asks it to load with a request built by mRequestHandler. Results arrive in
 * bannerAdLoadCallback, which on success wires click, paid and refresh callbacks through
 * configureBannerAd, sets loaded and notifies the InternalBannerListener. Callback and view work
 * is wrapped in runOnMainThread blocks. The adView, adUnitKey, adSize and loaded fields are shared
 * state that destroyBanner resets, so a later loadAd with another key builds a fresh view.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets

import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize
import com.google.android.libraries.ads.mobile.sdk.banner.AdView
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRefreshCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError

class TTPBannerAdImpl(
    serviceMap: TTPServiceManager.ServiceMap
): TTPAdmobBaseAd(serviceMap) {

    companion object {
        private const val TAG = "TTPBannerAdImpl"
    }

    /**
     * Non-null from createAdView until destroyBanner; while it is set, later loadAd calls reuse it
     * together with the stored adUnitKey.
     */
    private var adView: AdView? = null
    private var adUnitKey: String? = null


    /**
     * Cached when the view is created so repeated loads request the same size; loadAd computes a
     * new one only when this is null.
     */
    private var adSize: AdSize? = null
    private var listener: InternalBannerListener? = null
    /**
     * Set true by a successful load or refresh and cleared by a load failure, a newly created view
     * or destroyBanner; isLoaded reports it.
     */
    private var loaded:Boolean = false

    /**
     * Shared by every loadAd call on this instance. On success the ad's event and refresh
     * callbacks are attached before loaded is set and the listener is told, so the listener never
     * sees an unconfigured ad.
     */
    private val bannerAdLoadCallback: AdLoadCallback<BannerAd> = object : AdLoadCallback<BannerAd> {
        override fun onAdLoaded(ad: BannerAd) {

            runOnMainThread {
                Log.d(TAG, "onAdLoaded:: key = ${adUnitKey}")

                configureBannerAd(ad)

                loaded = true

                updateResponseInfoAndNetworkName(ad.responseInfo)

                listener?.onAdLoaded()
            }
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {

            runOnMainThread {
                Log.d(TAG, "onAdFailedToLoad:: key = ${adUnitKey}")
                loaded = false
                updateResponseInfoAndNetworkName(adError.responseInfo)
                listener?.onAdFailedToLoad(adError.message)

            }
        }

    }

    /**
     * Builds a view only when none exists. A null or empty key reports a failure to the listener
     * and leaves adUnitKey null, which makes loadAd return right after this call.
     */
    private fun createAdView(key: String?) {

        if (adView == null) {

                if (key.isNullOrEmpty()) {

                    Log.d(TAG, "createBannerAd:: key is null or empty, doing nothing")
                    runOnMainThread { listener?.onAdFailedToLoad("Key empty or null") }
                } else {

                    Log.d(TAG, "createBannerAd:: key = $key")

                    loaded = false

                    adUnitKey = key

                    // The size is fixed here for the lifetime of this view, even if the window
                    // width changes later, until destroyBanner clears it.
                    adSize = calculateAdaptiveBannerSize()

                    adView = AdView(mAppInfo.activity).apply {

                        setBackgroundColor(Color.TRANSPARENT)
                    }

                }

        } else {

            Log.d(TAG, "createBannerAd:: ad is already created, doing nothing")
        }
    }

    /**
     * Attaches callbacks to the loaded BannerAd; click, open and close only log and write
     * breadcrumbs tagged with mAdNetwork, while the paid event forwards revenue data.
     */
    private fun configureBannerAd(ad: BannerAd) {

        val adEventCallback = object : BannerAdEventCallback {

            override fun onAdClicked() {

                runOnMainThread {

                    Log.d(TAG, "onAdClicked:: key = ${adUnitKey}")


                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClicked:adNetwork=$mAdNetwork")
                }
            }

            override fun onAdShowedFullScreenContent() {
                runOnMainThread{

                    Log.d(TAG, "onAdOpened:: key = ${adUnitKey}")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdOpened:adNetwork=$mAdNetwork")
                }
            }

            override fun onAdDismissedFullScreenContent() {
                runOnMainThread{

                    Log.d(TAG, "onAdClosed:: key = ${adUnitKey}")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClosed:adNetwork=$mAdNetwork")
                }
            }

            override fun onAdFailedToShowFullScreenContent(error: FullScreenContentError) {
                super.onAdFailedToShowFullScreenContent(error)
            }

            override fun onAppEvent(name: String, data: String) {
                super.onAppEvent(name, data)
            }

            override fun onAdImpression() {}

            // Builds TTPILRDData from the paid value, stamps it with the current key and hands it
            // to the listener, then passes the same value to mintegralROASDataPostback, using an
            // empty string if the key has already been cleared.
            override fun onAdPaid(value: AdValue) {

                runOnMainThread {
                    val impressionData = createILRDData(value)
                    impressionData.adUnitId = adUnitKey
                    listener?.onILRDDataReceived(impressionData)
                    mintegralROASDataPostback(value, adUnitKey ?: "")
                }
            }
        }

        ad.adEventCallback = adEventCallback


        // Automatic refreshes report like fresh loads, and the response info is read from the
        // view's current bannerAd rather than from the ad first passed in.
        val refreshCallback = object : BannerAdRefreshCallback {
            override fun onAdRefreshed() {

                runOnMainThread {
                    Log.d(TAG, "onAdRefreshed:: key = ${adUnitKey}")

                    loaded = true

                    updateResponseInfoAndNetworkName(adView?.bannerAd?.responseInfo)

                    listener?.onAdLoaded()

                }
            }

            // A failed refresh is reported through onAdFailedToLoad but leaves loaded unchanged,
            // so the banner shown before still counts as loaded.
            override fun onAdFailedToRefresh(adError: LoadAdError) {

                runOnMainThread {
                    Log.d(TAG, "onAdFailedToRefresh:: key = ${adUnitKey}")

                    updateResponseInfoAndNetworkName(adError.responseInfo)

                    listener?.onAdFailedToLoad(adError.message)

                }
            }
        }

        ad.bannerAdRefreshCallback = refreshCallback
    }

    /**
     * When a view already exists the key argument is ignored and the stored adUnitKey is used; for
     * example loadAd("a") then loadAd("b") loads "a" both times until destroyBanner clears it.
     */
    override fun loadAd(key: String?) {

        Log.d(TAG, "loadAd:: key = ${key}")

        createAdView(key)

        val key: String = adUnitKey ?: return
        val bannerSize = adSize ?: calculateAdaptiveBannerSize()

        runOnMainThread {

            adView?.loadAd(mRequestHandler.createBannerAdRequestWithExtras(key, bannerSize, consentData),
                bannerAdLoadCallback)

        }
    }

    override fun isLoaded(): Boolean {
        return loaded
    }

    fun setBannerActive(isActive: Boolean) {
        Log.d(TAG, "setBannerActive:: isActive = ${isActive}")
    }

    fun getAdView(): View? {
        return adView
    }

    fun setListener(listener: InternalBannerListener?) {
        Log.d(TAG, "setListener:: listener of class = ${listener?.javaClass?.simpleName ?: "null"}")
        this.listener = listener
    }

    fun getKey(): String? {
        return adUnitKey
    }

    /**
     * Fields are cleared at once so isLoaded and getKey reflect the teardown immediately; removal
     * from the parent and destroy use the captured local bannerAdView inside runOnMainThread,
     * because the adView field is already null by then.
     */
    fun destroyBanner() {
        val bannerAdView = adView

        if (bannerAdView == null) {
            Log.d(TAG,"destroyBanner:: no banner to destroy")
        }else{
            Log.d(TAG,"destroyBanner:: with key = ${adUnitKey}")

        }
        adView = null
        adUnitKey = null
        adSize = null
        loaded = false
        runOnMainThread {
            val parent = bannerAdView?.parent
            if (parent is ViewGroup) {
                parent.removeView(bannerAdView)
            }
            bannerAdView?.destroy()
        }
    }

    /**
     * Recomputes the size from the current window instead of returning the cached adSize, and
     * converts its dimensions to pixels for the activity.
     */
    fun getAdaptiveBannerSize(): Size {
        val bannerAdSize = calculateAdaptiveBannerSize()
        return Size(
            bannerAdSize.getWidthInPixels(mAppInfo.activity),
            bannerAdSize.getHeightInPixels(mAppInfo.activity)
        )
    }


    /**
     * On Android 11 and later the width excludes navigation bar and display cutout insets; earlier
     * versions use the full display width. The pixel width is divided by density and truncated, so
     * 1080 px at density 2.75 gives 392.7 and then 392 dp.
     */
    private fun calculateAdaptiveBannerSize(): AdSize {
        val width = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = mAppInfo.activity.windowManager.currentWindowMetrics
            val bounds = metrics.bounds
            val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout()
            )
            bounds.width() - (insets.left + insets.right)
        } else {
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            mAppInfo.activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayMetrics.widthPixels
        }

        val dpWidth = (width / mAppInfo.activity.resources.displayMetrics.density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mAppInfo.activity, dpWidth)
    }


    // Implementation of the base ad's abstract methods

    override fun getTag(): String {
        return TAG;
    }

    /**
     * These three hooks all return null for this banner, so no MAX format, unit id or network name
     * is reported.
     */
    override fun maxAdFormat(): String? {
        return null
    }

    override fun maxAdUnitId(): String? {
        return null
    }

    override fun maxNetworkName(): String? {

        return null
    }
}
