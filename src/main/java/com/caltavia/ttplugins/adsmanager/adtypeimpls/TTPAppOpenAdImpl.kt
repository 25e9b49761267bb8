/*
 * Wraps the Google Mobile Ads SDK app-open ad behind the TTPAppOpenAd interface in one of two
 * modes. The mode depends on whether setPreloadNumOfAds ran before loadAd. In direct mode one
 * AppOpenAd is loaded into mAppOpenAd and kept until it is dismissed or fails to show. In preload
 * mode AppOpenAdPreloader keeps a buffer under preloadingKey, and show polls one ad from it. SDK
 * events from both modes pass through preloadingCallback or adEventCallback onto the main thread
 * and go to the single listener set by setAdListener.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls

import android.app.Activity
import android.util.Log

import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAdListener
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAd
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdPreloader
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo

class TTPAppOpenAdImpl : TTPAdmobBaseAd, TTPAppOpenAd {

    /**
     * Used only in direct mode. It is cleared by resetAd after a load failure, a dismissal or a
     * show failure.
     */
    private var mAppOpenAd: AppOpenAd? = null
    /**
     * Only the first preload-mode loadAd sets this key. Later keys do not replace it, so the
     * preloader keeps serving the first ad unit.
     */
    private var preloadingKey: String? = null
    private var mAdUnitId: String? = null
    /**
     * Makes sure repeated preload-mode loadAd calls start the preloader only once. Nothing in this
     * class sets it back to false.
     */
    private var preloadingStarted: Boolean = false
    /**
     * When null, loading is direct. When set, for example to 2, the preloader is started with a
     * buffer of 2 ads.
     */
    private var preloadNumOfAds: Int? = null

    constructor(serviceMap: TTPServiceManager.ServiceMap) : super(serviceMap)

    var mAppOpenAdListener: TTPAppOpenAdListener? = null

    override fun maxAdUnitId(): String? {
        return null
    }

    override fun maxNetworkName(): String? {
        return null
    }

    override fun maxAdFormat(): String? {
        return null
    }

    /**
     * mAdUnitId is overwritten on every call, even in preload mode, so revenue postbacks use the
     * latest key rather than preloadingKey.
     */
    override fun loadAd(activity: Activity, key: String) {
        Log.d(getTag(), "loadAd:: key: $key")
        this.mAdUnitId = key
        runOnMainThread {
            if (preloadNumOfAds != null) {
                startPreloadingAds(activity, key, preloadNumOfAds!!)
            } else {
                startLoadingAds(activity, key)
            }
        }
    }

    private fun startLoadingAds(activity: Activity, key: String) {
        Log.d(getTag(), "startLoadingAds:: key: $key")
        // A success stores the ad and attaches adEventCallback before calling onLoaded, so show
        // can display the ad right away.
        AppOpenAd.load(mRequestHandler.createAdRequestWithExtras(key, getConsentData()), object: AdLoadCallback<AppOpenAd> {
            override fun onAdLoaded(ad: AppOpenAd) {
                runOnMainThread {
                    mAppOpenAd = ad
                    updateResponseInfoAndNetworkName(ad.getResponseInfo())
                    mAppOpenAd?.setAdEventCallback(adEventCallback)
                    mAppOpenAdListener?.onLoaded(this@TTPAppOpenAdImpl, null)
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                runOnMainThread {
                    // Clearing the ad first means isLoaded already returns false inside
                    // onFailedToLoad.
                    resetAd()
                    updateResponseInfoAndNetworkName(adError.responseInfo)
                    mAppOpenAdListener?.onFailedToLoad(this@TTPAppOpenAdImpl, adError.message)
                }
            }

        })
    }

    private fun startPreloadingAds(activity: Activity, key: String, numberOfPreloadingAds: Int) {
        Log.d(getTag(), "startPreloadingAds:: key: $key, numberOfPreloadingAds: $numberOfPreloadingAds, preloadingStarted: $preloadingStarted")
        if(preloadingKey == null) {
            preloadingKey = key
        }
        if (!preloadingStarted) {
            val configuration = PreloadConfiguration(mRequestHandler.createAdRequestWithExtras(key, getConsentData()), numberOfPreloadingAds)
            AppOpenAdPreloader.start(preloadingKey ?: "", configuration, preloadingCallback)
            preloadingStarted = true
        }
    }

    private val preloadingCallback = object : PreloadCallback {
        override fun onAdFailedToPreload(adUnitId: String, adError: LoadAdError) {
            Log.e(getTag(), "onAdFailedToPreload:: $adUnitId, ${adError.message}")
            runOnMainThread {
                // A refill failure is reported only when no buffered ad is left, so one remaining
                // ad hides the failure from the listener.
                if (!isLoaded()) {
                    updateResponseInfoAndNetworkName(adError.responseInfo)
                    mAppOpenAdListener?.onFailedToLoad(this@TTPAppOpenAdImpl, adError.message)
                }
            }
        }

        override fun onAdPreloaded(adUnitId: String, responseInfo: ResponseInfo) {
            Log.d(getTag(), "onAdPreloaded:: ad successfully preloaded")
            runOnMainThread {
                updateResponseInfoAndNetworkName(responseInfo)
                mAppOpenAdListener?.onLoaded(this@TTPAppOpenAdImpl, null)
            }
        }

        // Exhaustion is only logged, and the listener is not told.
        override fun onAdsExhausted(adUnitId: String) {
            Log.e(getTag(), "onAdsExhausted:: $adUnitId")
        }
    }

    override fun loadAd(key: String?) {
        throw IllegalStateException("loadAd(key: String?) is not supported for TTPAppOpenAdImpl")
    }

    override fun setAdListener(listener: TTPAppOpenAdListener?) {
        this.mAppOpenAdListener = listener
    }

    override fun isLoaded(): Boolean {
        // If setPreloadNumOfAds is called after a direct load, preloadingKey is still null. The
        // check then falls back to mAppOpenAd.
        return if (preloadingKey != null && preloadNumOfAds != null) {
            AppOpenAdPreloader.isAdAvailable(preloadingKey ?: "")
        } else mAppOpenAd != null
    }

    override fun show(activity: Activity) {
        // The key is copied when show is called, before the block is posted to the main thread.
        val preloadingKey = this.preloadingKey
        runOnMainThread {
            if (preloadingKey != null && preloadNumOfAds != null) {
                // pollAd takes the ad out of the buffer. Each polled ad is a new object and needs
                // its own callback. If the buffer is empty, nothing is shown and the listener
                // hears nothing.
                val ad = AppOpenAdPreloader.pollAd(preloadingKey)
                if (ad != null) {
                    ad.setAdEventCallback(adEventCallback)
                    ad.show(activity)
                }
            } else {
                // The ad is not cleared here, so isLoaded stays true while it is on screen until
                // the dismiss or show-failure callbacks run.
                if (mAppOpenAd != null) {
                    mAppOpenAd?.show(activity)
                }
            }
        }
    }
    override fun setPreloadNumOfAds(preloadNumOfAds: Int) {
        this.preloadNumOfAds = preloadNumOfAds
    }

    /**
     * Both direct and polled ads share this callback, and every event it forwards runs on the main
     * thread.
     */
    val adEventCallback = object : AppOpenAdEventCallback {
        /** Called when an impression is recorded for an ad. */
        override fun onAdImpression() { }

        /** Called when a click is recorded for an ad.  */
        override fun onAdClicked() {
            runOnMainThread {
                mAppOpenAdListener?.onClick(this@TTPAppOpenAdImpl)
            }
        }

        /** Called when ad is dismissed from full screen content.  */
        override fun onAdDismissedFullScreenContent() {
            runOnMainThread {
                // In preload mode this reset has no effect on isLoaded, which reads the preloader
                // instead.
                resetAd()
                mAppOpenAdListener?.onClosed(this@TTPAppOpenAdImpl)
            }
        }

        /** Called when ad fails to show full screen content.  */
        override fun onAdFailedToShowFullScreenContent(
            fullScreenContentError: FullScreenContentError
        ) {
            runOnMainThread {
                resetAd()
                // Unlike the other listener calls, this one passes only the error message and not
                // the ad instance.
                mAppOpenAdListener?.onShowFailed(fullScreenContentError.message)
            }
        }

        /** Called when ad is shown in full screen content.  */
        override fun onAdShowedFullScreenContent() {
            runOnMainThread {
                mAppOpenAdListener?.onShown(this@TTPAppOpenAdImpl)
            }
        }

        override fun onAdPaid(value: AdValue) {
            runOnMainThread {
                // The same ILRD object goes to both listener callbacks. The postback sends "NA"
                // when no key has been loaded yet.
                val ilrdData = createILRDData(value)
                mAppOpenAdListener?.onILRDDataReceived(this@TTPAppOpenAdImpl, ilrdData)
                mAppOpenAdListener?.onAdRevenuePaid(this@TTPAppOpenAdImpl, ilrdData)
                mintegralROASDataPostback(value, mAdUnitId ?: "NA")
            }
        }

    }

    fun resetAd() {
        mAppOpenAd = null
    }

    override fun getTag(): String {
        return "TTPAppOpenAdImpl"
    }

}
