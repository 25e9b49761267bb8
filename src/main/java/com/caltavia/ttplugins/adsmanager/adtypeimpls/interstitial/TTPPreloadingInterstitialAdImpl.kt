/*
 * Serves interstitials from the SDK preloader for one ad unit key instead of loading on request.
 * `startPreloading` registers the key with a buffer size and `preloadCallbacks`, which turn
 * preload results into listener calls on the main thread. `show` takes a buffered ad, attaches
 * `adEventCallback` and presents it on the app activity; that callback forwards click, close,
 * show-failure, shown and paid events. `isLoaded` asks the preloader directly, so availability
 * lives in the SDK, and `adIsReadySent` is the only local load state. `loadAd` throws, so callers
 * must use `startPreloading`.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdPreloader

class TTPPreloadingInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private var key: String,
    private var interstitialAdsListener: TTPInterstitialAdListener
) : TTPAdmobBaseAd(serviceMap), TTPAdmobInterstitialPreload {

    companion object {
        private const val TAG = "TTPPreloadingInterstitialAdImpl"
    }

    /**
     * Becomes true once `onAdIsReady` has been sent and is reset only by a preload failure while
     * nothing is buffered. So if a buffer of 3 fills, `onAdIsReady` fires once, not three times.
     */
    private var adIsReadySent = false

    private val preloadCallbacks = object : PreloadCallback {
        override fun onAdFailedToPreload(adUnitId: String, error: LoadAdError) {
            Log.e(TAG, "onAdFailedToPreload:: $adUnitId, ${error.message}")
            runOnMainThread {
                // A failure while another ad is still buffered is ignored, so a failed refill does
                // not report not-ready. The key is sent as null, with `available` set to true.
                if (!isLoaded()) {
                    adIsReadySent = false
                    updateResponseInfoAndNetworkName(error.responseInfo)
                    interstitialAdsListener.onFailedToLoad(
                        interstitialAd = this@TTPPreloadingInterstitialAdImpl,
                        message = error.message ?: "",
                        key = null,
                        available = true,
                    )
                    interstitialAdsListener.onAdIsNotReady(
                        error.message ?: "",
                        adNetwork
                    )
                }
            }
        }

        // `onLoaded` and revenue fire for every preloaded ad, while the ready notice is gated by
        // `adIsReadySent`.
        override fun onAdPreloaded(adUnitId: String, responseInfo: ResponseInfo) {
            Log.d(TAG, "onAdPreloaded:: ad successfully preloaded")
            runOnMainThread {
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "true")
                updateResponseInfoAndNetworkName(responseInfo)
                interstitialAdsListener.onLoaded(
                    interstitialAd = this@TTPPreloadingInterstitialAdImpl,
                    adValue = adValue,
                    key = key,
                    hasFallback = false,
                )

                adValue?.let {
                    interstitialAdsListener.onAdRevenueReceived(it)
                }

                if (adIsReadySent.not()) {
                    interstitialAdsListener.onAdIsReady(adNetwork)
                    adIsReadySent = true
                }
            }
        }

        // Exhaustion is only logged; the listener is not told.
        override fun onAdsExhausted(adUnitId: String) {
            Log.e(TAG, "onAdsExhausted:: $adUnitId")
        }
    }

    /**
     * Attached to each ad that `show` polls, so these events come only from ads this instance
     * presented.
     */
    private val adEventCallback = object : InterstitialAdEventCallback {
        override fun onAdClicked() {
            runOnMainThread {
                interstitialAdsListener.onClick(this@TTPPreloadingInterstitialAdImpl)
            }
        }

        override fun onAdDismissedFullScreenContent() {
            runOnMainThread {
                // `INTER_CACHED` is set to "false" on dismiss or show failure and to "true" on
                // preload or show.
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
                Log.d(TAG, "onAdDismissedFullScreenContent::")
                interstitialAdsListener.onClosed(this@TTPPreloadingInterstitialAdImpl)
            }
        }

        override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
            runOnMainThread {
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
                Log.e(TAG, "onAdFailedToShowFullScreenContent::")
                interstitialAdsListener.onShowFailed(
                    this@TTPPreloadingInterstitialAdImpl,
                    fullScreenContentError.message,
                    key
                )
            }
        }

        override fun onAdImpression() {
            // no-op
        }

        override fun onAdShowedFullScreenContent() {
            runOnMainThread {
                Log.d(getTag(), "adWillPresentFullScreenContent for key = $key")
                interstitialAdsListener.onShown(this@TTPPreloadingInterstitialAdImpl)
            }
        }

        // Builds ILRD data from the paid value and tags it with the key. It then sends the data to
        // `onILRDDataReceived`, to `onAdRevenuePaid` and to the ROAS postback helper.
        override fun onAdPaid(value: AdValue) {
            runOnMainThread {
                val ADRevenueData = createILRDData(value)
                ADRevenueData.setAdUnitId(key)
                reportOnILRD(ADRevenueData, key)
                interstitialAdsListener.onAdRevenuePaid(
                    this@TTPPreloadingInterstitialAdImpl,
                    ADRevenueData
                )
                mintegralROASDataPostback(value, key)
            }
        }
    }

    /**
     * `preloadNumOfAds` becomes the preloader `bufferSize`. The ad request is built at this call
     * from the current `consentData`.
     */
    override fun startPreloading(preloadNumOfAds: Int) {
        Log.d(TAG, "startPreloading:: preloadNumOfAds: $preloadNumOfAds")

        InterstitialAdPreloader.start(key, PreloadConfiguration(
            adRequest = mRequestHandler.createAdRequestWithExtras(key, consentData),
            bufferSize = preloadNumOfAds,
        ), preloadCallbacks)
    }

    override fun show() {
        runOnMainThread {
            // Even after this check, `pollAd` may return null, in which case the elvis branch logs
            // instead.
            if (!isLoaded()) {
                Log.e(TAG, "show:: interstitial ad not available")
                return@runOnMainThread
            }

            // Takes an ad out of the preloader buffer for this key, which lets the preloader
            // refill it.
            InterstitialAdPreloader.pollAd(key)?.let { ad ->
                ad.adEventCallback = adEventCallback
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "true")
                updateResponseInfoAndNetworkName(ad.responseInfo)
                ad.show(mAppInfo.activity)
            } ?: Log.e(TAG, "show:: interstitial ad not available")
        }
    }

    /**
     * Loading is driven only by the preloader, so a direct load by key is rejected.
     */
    override fun loadAd(key: String) {
        throw UnsupportedOperationException("loadAd(key) is not supported for ${this::class.java.simpleName}")
    }

    override fun isLoaded(): Boolean {
        return InterstitialAdPreloader.isAdAvailable(key)
    }

    /**
     * `destroyAll` takes no key, so it clears every interstitial preloader, not only this key's.
     */
    override fun disable() {
        InterstitialAdPreloader.destroyAll()
        interstitialAdsListener.disableAd()
    }

    private fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        interstitialAdsListener.onILRDDataReceived(this, ilrdData, key)
    }

    /**
     * All three `max*` accessors return null for this preloading implementation.
     */
    override fun maxAdFormat(): String? {
        return null
    }

    override fun maxNetworkName(): String? {
        return null
    }

    override fun maxAdUnitId(): String? {
        return null
    }
}
