/*
 * Loads, holds and shows a single AdMob interstitial, passing its lifecycle events to a
 * TTPInterstitialAdListener. The suspending loadAd takes nextAdUnitKey, announces the request,
 * loads on the main thread and, after a failure that is not on the last unit, calls itself again
 * so the caller gets the final true or false. A successful load goes through configureAd, which
 * attaches the event callback and stores the ad. show presents that ad, and a dismissal or show
 * failure clears it through dismissAd, so isLoaded turns false. Subclasses supply the ad unit keys
 * and the load reporting.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

abstract class TTPBaseInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    protected val interstitialAdsListener: TTPInterstitialAdListener,
) : TTPAdmobBaseAd(serviceMap),
    TTPAdmobInterstitialLoad {
    /**
     * The loaded ad that has not yet been dismissed. It is non-null exactly when isLoaded is true,
     * set by configureAd and cleared by dismissAd.
     */
    protected var interstitialAd: InterstitialAd? = null
    /**
     * Replaced on every show call and kept after dismissal. onWillPresent and dismissAd notify
     * whichever callback was set last.
     */
    protected var showingCallback: ShowingCallback? = null

    /**
     * The key is captured per loaded ad, so onAdPaid reports the unit that ad came from. The other
     * callbacks read currentAdUnitKey at event time instead.
     */
    private fun createAdEventCallback(
        key: String,
    ) = object : InterstitialAdEventCallback {
        // dismissAd runs before onClosed, so the listener already sees isLoaded as false and can
        // start a new load.
        override fun onAdDismissedFullScreenContent() {
            runOnMainThread {
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
                dismissAd()
                interstitialAdsListener.onClosed(this@TTPBaseInterstitialAdImpl)
            }
        }

        override fun onAdClicked() {
            runOnMainThread {
                interstitialAdsListener.onClick(this@TTPBaseInterstitialAdImpl)
            }
        }

        override fun onAdImpression() {
            // Do nothing
        }

        // Clears the ad the same way a dismissal does, but reports through reportAdFailedToShow
        // instead of onClosed.
        override fun onAdFailedToShowFullScreenContent(fullScreenContentError: FullScreenContentError) {
            runOnMainThread {
                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
                dismissAd()
                reportAdFailedToShow(currentAdUnitKey, fullScreenContentError.message)
            }
        }

        override fun onAdShowedFullScreenContent() {
            runOnMainThread {
                Log.d(tag, "adWillPresentFullScreenContent for key = $currentAdUnitKey")
                interstitialAdsListener.onShown(this@TTPBaseInterstitialAdImpl)
                onWillPresent()
            }
        }

        // The revenue data is built once and passed in order to the ILRD report, the listener, the
        // Mintegral postback and the subclass hook onPaidEvent.
        override fun onAdPaid(value: AdValue) {
            runOnMainThread {
                val data = createILRDData(value)
                data.setAdUnitId(key)
                reportOnILRD(data, currentAdUnitKey)
                interstitialAdsListener.onAdRevenuePaid(this@TTPBaseInterstitialAdImpl, data)
                mintegralROASDataPostback(value, key)
                onPaidEvent(value, key)
            }
        }
    }

    /**
     * These three queries return null for every call in this class.
     */
    override fun maxNetworkName(): String? = null

    override fun maxAdUnitId(): String? = null

    override fun maxAdFormat(): String? = null

    abstract fun reportAdLoaded(
        key: String,
        networkName: String,
        adRequestId: String,
    )

    abstract fun reportAdFailedToLoad(
        key: String,
        error: String,
        isLast: Boolean,
        adRequestId: String,
    )

    protected fun sendAdRequest(
        key: String,
        adRequestId: String,
    ) {
        interstitialAdsListener.sendAdRequest(key, adRequestId)
    }

    open fun onPaidEvent(
        adValue: AdValue,
        key: String,
    ) = Unit

    protected open fun reportOnILRD(
        ilrdData: TTPILRDData,
        key: String,
    ) {
        interstitialAdsListener.onILRDDataReceived(this, ilrdData, key)
    }

    open fun reportAdFailedToShow(
        key: String,
        error: String,
    ) {
        interstitialAdsListener.onShowFailed(this, error, key)
    }

    /**
     * Indicates that the ad has been shown as a full screen view.
     */
    open fun onWillPresent() {
        showingCallback?.onShow(network)
    }

    abstract val currentAdUnitKey: String

    abstract val nextAdUnitKey: String?

    open val isLastAdUnit: Boolean
        get() = true

    /**
     * Call only with an ad from a successful load. The ad is stored last, so isLoaded turns true
     * only after the event callback is attached.
     */
    protected fun configureAd(
        ad: InterstitialAd,
        key: String,
    ) {
        ad.adEventCallback = createAdEventCallback(key)
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "true")
        updateResponseInfoAndNetworkName(ad.responseInfo)
        interstitialAd = ad
    }

    /**
     * The callback is stored before the main-thread hop, so it is in place before any show event
     * fires. If no ad is loaded, only an error code is recorded and the callback is never
     * notified.
     */
    override fun show(showingCallback: ShowingCallback) {
        this.showingCallback = showingCallback
        runOnMainThread {
            interstitialAd?.let {
                it.show(mAppInfo.activity)
            } ?: run {
                TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_Inter_Show)
            }
        }
    }

    /**
     * This method will be fired once interstitial ads dismissed or show failed.
     */
    open fun dismissAd() {
        // The field is nulled before onDismiss, so the callback already sees isLoaded as false.
        this.interstitialAd = null
        showingCallback?.onDismiss()
    }

    override fun isLoaded() = interstitialAd != null

    /**
     * The single-key variant always throws, so callers must use the suspending loadAd.
     */
    override fun loadAd(key: String) {
        throw UnsupportedOperationException("loadAd(key) is not supported for ${this.javaClass.simpleName}")
    }

    override fun getNetwork() = adNetwork

    override fun disable() {
        interstitialAdsListener.disableAd()
    }

    /**
     * Each path resumes the continuation exactly once: with false for a missing key or a failure
     * on the last unit, with true on success, or with the result of the nested retry.
     */
    override suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean =
        suspendCoroutine { continuation ->
            val key = nextAdUnitKey
            // A null key means no ad unit is left to try, so no request is sent.
            if (key == null) {
                TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_Inter_Load)
                continuation.resume(false)
                return@suspendCoroutine
            }

            Log.d(tag, "loadAd: key=$key")
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            // One id links the request notice to the loaded or failed report for the same attempt.
            val uuid = UUID.randomUUID().toString()
            sendAdRequest(key, uuid)
            runOnMainThread {
                InterstitialAd.load(
                    mRequestHandler.createAdRequestWithExtras(key, consentData),
                    object : AdLoadCallback<InterstitialAd> {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            runOnMainThread {
                                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
                                Log.d(tag, "onAdFailedToLoad: $adError")
                                updateResponseInfoAndNetworkName(adError.responseInfo)
                                // Worked example: a failure on the first of two units reports
                                // isLast=false, then launches a new loadAd. If that second attempt
                                // loads, the original caller is resumed with true. A failure on
                                // the last unit ends the chain with false.
                                val isLast = isLastAdUnit
                                reportAdFailedToLoad(key, adError.message, isLast, uuid)
                                if (isLast) {
                                    continuation.resume(false)
                                } else {
                                    // Retry with the next ad unit and forward its result
                                    launchOnMainThread {
                                        val res = loadAd(callbackAdLoadedSuccessfully)
                                        continuation.resume(res)
                                    }
                                }
                            }
                        }

                        // configureAd runs before callbackAdLoadedSuccessfully, so the success
                        // callback already sees isLoaded as true.
                        override fun onAdLoaded(ad: InterstitialAd) {
                            runOnMainThread {
                                sendAdLoadedBreadcrumb(ad.responseInfo, "INTERSTITIAL")
                                configureAd(ad, key)
                                callbackAdLoadedSuccessfully()
                                reportAdLoaded(key, network, uuid)
                                continuation.resume(true)
                            }
                        }
                    },
                )
            }
        }
}
