/*
 * Loads one rewarded ad for a single key and reports each result. Subclasses choose the floor in
 * adUnitCpm and call loadCurrentKey. The load callback runs its work through runOnMainThread and
 * closes the pending ad-history row. A success then goes to reportAdLoaded and on to the delegate.
 * A failure is passed to the delegate and then to the subclass's handleLoadFailure, which can
 * retry through cacheAdWithDelay. The disabled flag is checked before a load, on a successful
 * result and when a retry timer fires.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.util.Log

import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.ShowingCallback
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.TTPBaseRewardedAdImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError

import java.util.Timer
import java.util.TimerTask

import kotlin.math.pow

/**
 * Base rewarded ad unit for the dynamic mode. Loads a single ad unit
 * [key], reports the result to the [delegate] and retries failed loads
 * with an exponential backoff.
 */
abstract class TTPDynamicRewardedAdUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    val key: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    protected val delegate: TTPDynamicRewardedUnitDelegate,
    protected val collector: TTPAdHistoryCollector?,
    private val adRequester: TTPRewardedAdRequester = TTPRewardedAdRequester.DEFAULT,
) : TTPBaseRewardedAdImpl(
    serviceMap,
    rewardedAdsListener,
) {

    /**
     * Volatile because the flag is also read on the Timer's own thread inside TimerTask.run, not
     * only on the main thread.
     */
    @Volatile
    var disabled: Boolean = false

    /**
     * The unit serves exactly one key, so the next key and the current key are always the same.
     */
    override fun getNextAdUnitKey(): String = key
    override fun getCurrentAdUnitKey(): String = key

    /**
     * The floor sent with the request, the load, onLoaded and ILRD reports; subclasses set it
     * before each load, and null means no floor.
     */
    var adUnitCpm: Double? = null

    /**
     * Stays NaN until a load succeeds, or when getAdValue returns null; history rows receive it
     * times 1000, so 0.002 becomes 2.0.
     */
    var loadedRevenue: Double = Double.NaN
        private set

    /** Ad-history row of the pending request. */
    protected var currentRowId: Long? = null

    /** Ad that is currently being shown. */
    private var showingAd: com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd? = null

    private var cachingTimer: Timer? = null
    /**
     * Counts consecutive delayed retries and sets the backoff length; a successful load resets it
     * to 0.
     */
    private var cachingRetryAttempt = 0

    /**
     * Starts loading an ad for [key].
     */
    abstract fun startCaching()

    /**
     * Retry strategy after a failed load.
     */
    protected abstract fun handleLoadFailure(error: String)

    /**
     * Loads an ad for [key] with [adUnitCpm], closes the pending ad-history
     * row and reports the result.
     */
    protected fun loadCurrentKey() {
        if (disabled) return
        // A fresh id per load attempt; it is sent with the request event and later passed to
        // reportAdLoaded, which stores it through setAdRequestId.
        val adRequestId = java.util.UUID.randomUUID().toString()
        com.caltavia.ttplugins.core.common.TTPBreadCrumbs.setCustomKey(
            com.caltavia.ttplugins.core.common.TTPBreadCrumbs.RV_CACHED, "false",
        )
        rewardedAdsListener.sendAdRequest(
            key,
            adRequestId,
            null,
            adUnitCpm,
        )
        adRequester.load(
            key,
            getConsentData(),
            adUnitCpm,
            object : com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback<com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd> {
                override fun onAdLoaded(ad: com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd) {
                    runOnMainThread {
                        // A success that arrives after disable is dropped: the ad is not
                        // configured and nothing is reported.
                        if (disabled) return@runOnMainThread
                        // Resetting here makes the next failure start the backoff again at 2
                        // seconds.
                        cachingRetryAttempt = 0
                        sendAdLoadedBreadcrumb(ad.responseInfo, "REWARDED_VIDEO")
                        configureAd(ad, key)
                        loadedRevenue = getAdValue() ?: Double.NaN
                        // Closing the row and then nulling currentRowId means each history row
                        // gets exactly one response.
                        currentRowId?.let { rowId ->
                            collector?.trackAdResponse(
                                rowId,
                                true,
                                loadedRevenue * 1000,
                                getNetwork(),
                            )
                            currentRowId = null
                        }
                        Log.d(
                            getTag(),
                            "onAdLoaded: key=$key revenue=$loadedRevenue network=${getNetwork()}",
                        )
                        reportAdLoaded(key, getNetwork(), adRequestId)
                    }
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    runOnMainThread {
                        com.caltavia.ttplugins.core.common.TTPBreadCrumbs.setCustomKey(
                            com.caltavia.ttplugins.core.common.TTPBreadCrumbs.RV_CACHED, "false",
                        )
                        updateResponseInfoAndNetworkName(adError.responseInfo)
                        // A failed response is recorded with no revenue and no network.
                        currentRowId?.let { rowId ->
                            collector?.trackAdResponse(
                                rowId,
                                false,
                                null,
                                null,
                            )
                            currentRowId = null
                        }
                        Log.d(
                            getTag(),
                            "onAdFailedToLoad: key=$key error=${adError.message}",
                        )
                        // The delegate hears of the failure before handleLoadFailure decides
                        // whether and when to retry.
                        delegate.onUnitFailedToLoad(
                            this@TTPDynamicRewardedAdUnitImpl,
                            adError.message,
                            getNetwork(),
                        )
                        handleLoadFailure(adError.message)
                    }
                }
            },
        )
    }

    /**
     * The delay is 2^attempt seconds, with the exponent capped at 6: attempt 1 gives 2 s, attempt
     * 3 gives 8 s, and attempt 6 or later gives 64 s.
     */
    protected open fun cacheAdWithDelay(action: () -> Unit) {
        cachingRetryAttempt++
        val delaySeconds = 2.0.pow(minOf(6, cachingRetryAttempt)).toLong()
        Log.d(getTag(), "cacheAdWithDelay: attempt=$cachingRetryAttempt delay=${delaySeconds}s key=$key")
        // A cancelled java.util.Timer cannot schedule again, so the old timer is cancelled and a
        // new one is made; only one retry stays pending through cachingTimer.
        cancelTimer()
        val newTimer = Timer()
        newTimer.schedule(object : TimerTask() {
            // This runs on the Timer thread, not the main thread; disabled is checked again here
            // in case the unit was disabled during the wait.
            override fun run() {
                if (!disabled) action()
            }
        }, delaySeconds * 1000)
        cachingTimer = newTimer
    }

    private fun cancelTimer() {
        cachingTimer?.apply { cancel(); purge() }
        cachingTimer = null
    }

    override fun reportAdFailedToLoad(
        key: String,
        error: String,
        isLast: Boolean,
        adRequestId: String,
    ) {
        // No-op: failures are handled in the load callback.
    }

    /**
     * The steps run in this order: store the request id, call onLoaded with loadedRevenue and the
     * floor, send a revenue event only when getAdValue is non-null, and tell the delegate last.
     */
    override fun reportAdLoaded(
        key: String,
        networkName: String,
        adRequestId: String,
    ) {
        setAdRequestId(adRequestId)
        rewardedAdsListener.onLoaded(
            this, loadedRevenue, key,
            true, null, adUnitCpm,
        )
        getAdValue()?.let { revenue ->
            rewardedAdsListener.onAdRevenueReceived(revenue)
        }
        delegate.onUnitReady(this, networkName)
    }

    override fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        rewardedAdsListener.onILRDDataReceived(
            this, ilrdData, key,
            null, adUnitCpm,
        )
    }

    /**
     * Arms the reward latch, then moves the cached ad into showingAd and clears rewardedAd, so a
     * second show call finds null and shows nothing.
     */
    override fun show(rewardListener: TTPEarnedRewardListener, showingCallback: ShowingCallback) {
        this.showingCallback = showingCallback
        val ad = rewardedAd
        val userEarnedRewardListener =
            armRewardLatch(rewardListener, getNetwork())
        // Keep a reference to the ad while it is showing.
        showingAd = ad
        rewardedAd = null

        runOnMainThread {
            // The !! operators throw a NullPointerException if mAppInfo or its activity is null
            // when this block runs.
            ad?.show(mAppInfo!!.getActivity()!!, userEarnedRewardListener)
        }
    }

    override fun dismissAd() {
        showingAd = null
        showingCallback?.onDismiss()
    }

    /**
     * Drops both the cached ad and the showing ad and cancels any pending retry; a load that is
     * already running is ignored on success through the disabled check.
     */
    override fun disable() {
        disabled = true
        rewardedAd = null
        showingAd = null
        cancelTimer()
    }
}
