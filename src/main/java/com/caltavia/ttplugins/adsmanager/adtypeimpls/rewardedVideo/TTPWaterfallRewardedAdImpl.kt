/*
 * Loads a rewarded ad by trying ad-unit keys from the front of a mutable list, one per call to
 * getNextAdUnitKey, so each key is consumed once and never retried. The class keeps two
 * timestamps: one for the current attempt and one for the whole run since the first loadAd. Load
 * results go to the rewarded ads listener, and a not-ready signal follows only the last failure.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * Waterfall rewarded ad unit built on [TTPBaseRewardedAdImpl]. It supplies the
 * waterfall-specific pieces:
 *
 * - the ordered list of ad-unit keys to try (`waterfall`), consumed front to back,
 * - load-time tracking for each attempt and in total,
 * - reporting of load success and failure to the rewarded ads listener.
 */
class TTPWaterfallRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private var waterfall: MutableList<String>,
    rewardedAdsListener: TTPRewardedAdsListener
) : TTPBaseRewardedAdImpl(serviceMap, rewardedAdsListener) {

    /**
     * Set only on the first loadAd, so the total loading time logged covers every later attempt
     * too.
     */
    private var initialLoadStartTime = 0L
    private var loadStartTime = 0L
    /**
     * Stays empty until getNextAdUnitKey takes a key, so getCurrentAdUnitKey returns an empty
     * string before that.
     */
    private var currentKey = ""
    private var isFirstLoad = true

    override suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean {
        if (isFirstLoad) {
            initialLoadStartTime = System.currentTimeMillis()
            isFirstLoad = false
        }
        loadStartTime = System.currentTimeMillis()
        Log.d(getTag(), "loadAd start of the rewardedAdWaterfall count = ${waterfall.size}")
        return super.loadAd(callbackAdLoadedSuccessfully)
    }

    override fun getTag(): String = "TTPWaterfallRewardedAdImpl"

    override fun getNextAdUnitKey(): String? {
        // An empty list records the empty-waterfall error code and returns null instead of
        // throwing on removeAt.
        if (waterfall.isEmpty()) {
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_RV_Waterfall_Empty)
            return null
        }
        // Removing the head shrinks the list. For example, ["a","b"] returns "a" and leaves ["b"].
        currentKey = waterfall.removeAt(0)
        return currentKey
    }

    override fun getCurrentAdUnitKey(): String = currentKey

    override fun isLastAdUnit(): Boolean {
        // The list is checked after the current key was removed. Taking "b" from ["b"] leaves it
        // empty, so this returns true.
        if (waterfall.isEmpty()) {
            Log.d(getTag(), "onAdFailedToLoad total loading time = ${getLoadingTimeInSeconds(initialLoadStartTime)} seconds")
            return true
        }
        return false
    }

    override fun reportAdLoaded(key: String, networkName: String, adRequestId: String) {
        Log.d(getTag(), "onAdLoaded from key = $key and loading time of ${getLoadingTimeInSeconds(loadStartTime)} seconds")
        Log.d(getTag(), "onAdLoaded adNetwork = $networkName, total loading time = ${getLoadingTimeInSeconds(initialLoadStartTime)} seconds")

        setAdRequestId(adRequestId)
        rewardedAdsListener.onLoaded(this, adValue, key, true)
        // Revenue is reported only when adValue is non-null.
        adValue?.let { rewardedAdsListener.onAdRevenueReceived(it) }
        rewardedAdsListener.onAdIsReady(network)
    }

    override fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String) {
        Log.d(getTag(), "onAdFailedToLoad from key = $key and loading time of ${getLoadingTimeInSeconds(loadStartTime)} seconds")
        Log.d(getTag(), "onAdFailedToLoad rewardedAdsWaterfall count = ${waterfall.size}")

        setAdRequestId(adRequestId)
        rewardedAdsListener.onFailedToLoad(this, error, key, isLast, true)
        // A failure that is not the last one stays silent here, so listeners are not told the ad
        // is unavailable while keys remain.
        if (isLast) {
            rewardedAdsListener.onAdIsNotReady(error, network)
        }
    }

    /**
     * For example, 2500 ms elapsed gives 2.5 seconds.
     */
    private fun getLoadingTimeInSeconds(startTime: Long): Double = (System.currentTimeMillis() - startTime) / 1000.0

}
