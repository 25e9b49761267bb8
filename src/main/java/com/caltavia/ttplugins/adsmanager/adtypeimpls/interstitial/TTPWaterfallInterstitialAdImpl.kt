/*
 * Runs the base interstitial load across an ordered list of ad unit keys. Each read of
 * `nextAdUnitKey` removes the head key and makes it current, and `isLastAdUnit` becomes true once
 * the list is empty. `loadAd` records start times before delegating, and the report methods use
 * them to log per-attempt and total durations. Every failure is forwarded, but `onAdIsNotReady` is
 * sent only for the last one.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

class TTPWaterfallInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private var waterfall: MutableList<String>,
    interstitialAdsListener: TTPInterstitialAdListener,
) : TTPBaseInterstitialAdImpl(serviceMap, interstitialAdsListener) {
    /**
     * Set only on the first `loadAd` call, so the total time spans every attempt; `loadStartTime`
     * resets on each call.
     */
    private var initialLoadStartTime: Long = 0
    private var loadStartTime: Long = 0
    /**
     * Stays empty until `nextAdUnitKey` is first read.
     */
    private var currentKey: String = ""
    private var isFirstLoad = true

    override suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean {
        if (isFirstLoad) {
            initialLoadStartTime = System.currentTimeMillis()
            isFirstLoad = false
        }
        loadStartTime = System.currentTimeMillis()
        Log.d(getTag(), "loadAd start of the interstitialWaterfall count = ${waterfall.size}")
        return super.loadAd(callbackAdLoadedSuccessfully)
    }

    override fun getTag(): String {
        return "TTPWaterfallInterstitialAdImpl"
    }

    /**
     * The getter changes the list, so every read moves forward. With ["a","b"], reads return "a",
     * then "b", then record the empty-waterfall error and return null.
     */
    override val nextAdUnitKey: String? get() {
        if (waterfall.isEmpty()) {
            TTPErrorCenter.sharedInstance()
                .recordErrorCode(TTPErrorCode.Monetization_Inter_Waterfall_Empty)
            return null
        }
        return waterfall.removeAt(0).also { currentKey = it }

    }

    override val currentAdUnitKey: String get() {
        return currentKey
    }

    /**
     * True once the head key was the last one taken; with ["a","b"] it is false after "a" and true
     * after "b". It also logs the total time each time it is true.
     */
    override val isLastAdUnit: Boolean get() {
        if (waterfall.isEmpty()) {
            val totalTimeInSeconds = getLoadingTimeInSeconds(initialLoadStartTime)
            Log.d(getTag(), "onAdFailedToLoad total loading time = $totalTimeInSeconds seconds")
            return true
        }
        return false
    }

    override fun reportAdLoaded(key: String, networkName: String, adRequestId: String) {
        val loadingTimeInSeconds = getLoadingTimeInSeconds(loadStartTime)
        val totalTimeInSeconds = getLoadingTimeInSeconds(initialLoadStartTime)
        Log.d(getTag(), "onAdLoaded from key = $key and loading time of $loadingTimeInSeconds seconds")
        Log.d(getTag(), "onAdLoaded adNetwork = $networkName, total loading time = $totalTimeInSeconds seconds")
        setAdRequestId(adRequestId)
        // `hasFallback` is always true here, even when the last key was the one that loaded.
        interstitialAdsListener.onLoaded(
            interstitialAd = this,
            adValue = getAdValue(),
            key = key,
            hasFallback = true,
        )

        getAdValue()?.let {
            interstitialAdsListener.onAdRevenueReceived(it)
        }

        interstitialAdsListener.onAdIsReady(getNetwork())
    }

    override fun reportAdFailedToLoad(
        key: String,
        error: String,
        isLast: Boolean,
        adRequestId: String
    ) {
        val loadingTimeInSeconds = getLoadingTimeInSeconds(loadStartTime)
        Log.d(getTag(), "onAdFailedToLoad from key = $key and loading time of $loadingTimeInSeconds seconds")
        Log.d(getTag(), "onAdFailedToLoad interstitialWaterfall count = ${waterfall.size}")
        setAdRequestId(adRequestId)
        interstitialAdsListener.onFailedToLoad(
            interstitialAd = this,
            message = error,
            key = key,
            isLast,
        )
        // Earlier failures leave readiness alone, since later keys may still load.
        if (isLast) interstitialAdsListener.onAdIsNotReady(error, getNetwork())
    }

    /**
     * For example, 2500 ms elapsed gives 2.5 seconds.
     */
    private fun getLoadingTimeInSeconds(startTime: Long):Double{
        return (System.currentTimeMillis() - startTime) / 1_000.0
    }

}
