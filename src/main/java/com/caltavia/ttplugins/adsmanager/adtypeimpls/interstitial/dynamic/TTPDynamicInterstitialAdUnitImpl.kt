/*
 * Base class for one dynamic interstitial unit bound to a fixed key, which serves as both its
 * current and its next key. loadCurrentKey sends a request through adRequester. On success it
 * configures the ad, stores its revenue, closes any open history row and reports to the listener
 * and the delegate. On failure it closes the row, tells the delegate and hands the error to the
 * subclass's handleLoadFailure, which can retry through cacheAdWithDelay. show moves the cached ad
 * into showingAd, and disable drops both ads and cancels any pending retry.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.util.Log
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.ShowingCallback
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.TTPBaseInterstitialAdImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.math.pow

abstract class TTPDynamicInterstitialAdUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    val key: String,
    interstitialAdsListener: TTPInterstitialAdListener,
    protected val delegate: TTPDynamicInterstitialUnitDelegate,
    protected val collector: TTPAdHistoryCollector?,
    private val adRequester: TTPInterstitialAdRequester = TTPInterstitialAdRequester.DEFAULT,
) : TTPBaseInterstitialAdImpl(serviceMap, interstitialAdsListener) {

    /**
     * Sent with every request and report; null unless assigned from outside.
     */
    var adUnitCpm: Double? = null
    /**
     * Volatile because the retry timer thread reads it, as does the main thread.
     */
    @Volatile var disabled = false
    /**
     * NaN until a load succeeds. Neither show nor disable in this class resets it.
     */
    var loadedRevenue: Double = Double.NaN
        private set
    /**
     * History row for the pending request, set by subclasses; the first load result uses it and
     * clears it.
     */
    protected var currentRowId: Long? = null

    /**
     * Number of retries since the last successful load; reset to 0 on success.
     */
    private var cachingRetryAttempt = 0
    private var cachingTimer: Timer? = null
    /**
     * Keeps a reference to the ad being shown after interstitialAd has been cleared.
     */
    private var showingAd: InterstitialAd? = null

    override val nextAdUnitKey: String get() = key

    override val currentAdUnitKey: String get() = key

    protected fun loadCurrentKey() {
        // A disabled unit sends no request at all.
        if (disabled) return
        val adRequestId = UUID.randomUUID().toString()
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
        interstitialAdsListener.sendAdRequest(key, adRequestId, null, adUnitCpm)
        adRequester.load(key, getConsentData(), adUnitCpm, object : AdLoadCallback<InterstitialAd> {
            override fun onAdLoaded(ad: InterstitialAd) {
                runOnMainThread {
                    // An ad that arrives after disable is dropped without being reported.
                    if (disabled) return@runOnMainThread
                    cachingRetryAttempt = 0
                    sendAdLoadedBreadcrumb(ad.responseInfo, "INTERSTITIAL")
                    configureAd(ad, key)
                    // NaN when getAdValue returns null.
                    loadedRevenue = getAdValue() ?: Double.NaN
                    currentRowId?.let {
                        // The collector receives the revenue multiplied by 1000, so 0.004 becomes
                        // 4.0, and a NaN revenue stays NaN.
                        collector?.trackAdResponse(it, true, loadedRevenue * 1000.0, getNetwork())
                        currentRowId = null
                    }
                    Log.d(getTag(), "onAdLoaded: key=$key revenue=$loadedRevenue network=${getNetwork()}")
                    reportAdLoaded(key, getNetwork(), adRequestId)
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                runOnMainThread {
                    TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
                    updateResponseInfoAndNetworkName(adError.responseInfo)
                    // A failure is recorded with no revenue and no network.
                    currentRowId?.let { collector?.trackAdResponse(it, false, null, null); currentRowId = null }
                    Log.d(getTag(), "onAdFailedToLoad: key=$key error=${adError.message}")
                    // The delegate is told before the subclass's retry logic runs.
                    delegate.onUnitFailedToLoad(this@TTPDynamicInterstitialAdUnitImpl, adError.message, getNetwork())
                    handleLoadFailure(adError.message)
                }
            }
        })
    }

    override fun reportAdLoaded(key: String, networkName: String, adRequestId: String) {
        setAdRequestId(adRequestId)
        interstitialAdsListener.onLoaded(this, loadedRevenue, key, true, null, adUnitCpm)
        getAdValue()?.let { interstitialAdsListener.onAdRevenueReceived(it) }
        delegate.onUnitReady(this, networkName)
    }

    override fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        interstitialAdsListener.onILRDDataReceived(this, ilrdData, key, null, adUnitCpm)
    }

    /**
     * Failures reach the listener through delegate.onUnitFailedToLoad in loadCurrentKey instead.
     */
    override fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String) {
        // intentionally empty
    }

    override fun show(showingCallback: ShowingCallback) {
        this.showingCallback = showingCallback
        // The cached ad is taken out before the main-thread hop, so a second show cannot reuse it.
        val ad = interstitialAd
        showingAd = ad
        interstitialAd = null
        runOnMainThread {
            if (ad != null) {
                ad.show(mAppInfo.activity)
            } else {
                // With no cached ad, only an error code is recorded and no callback fires.
                TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_Inter_Show)
            }
        }
    }

    override fun dismissAd() {
        showingAd = null
        // Forwards the dismissal to the callback given in show.
        showingCallback?.onDismiss()
    }

    protected open fun cacheAdWithDelay(action: () -> Unit) {
        // The delay doubles with each attempt: 2, 4, 8, 16, 32 and 64 seconds, then stays at 64.
        cachingRetryAttempt++
        // Exponential backoff in seconds, capped at 2^6
        val delaySeconds = 2.0.pow(minOf(6, cachingRetryAttempt).toDouble()).toLong()
        Log.d(getTag(), "cacheAdWithDelay: attempt=$cachingRetryAttempt delay=${delaySeconds}s key=$key")
        // Only one retry is ever pending; a new schedule replaces the earlier one.
        cancelTimer()
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            // Runs on the timer's own thread. disabled is checked again so that a retry scheduled
            // before disable does nothing.
            override fun run() { if (!disabled) action() }
        }, delaySeconds * 1000)
        cachingTimer = timer
    }

    private fun cancelTimer() {
        cachingTimer?.cancel()
        cachingTimer?.purge()
        cachingTimer = null
    }

    /**
     * The listener is not notified, and the retry count is not reset.
     */
    override fun disable() {
        disabled = true
        interstitialAd = null
        showingAd = null
        cancelTimer()
    }

    /**
     * The subclass decides whether and how to retry after a failed load.
     */
    protected abstract fun handleLoadFailure(error: String)

    /**
     * Called by the coordinator on load, after dismissal and on cache-on-show.
     */
    abstract fun startCaching()
}
