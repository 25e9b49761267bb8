/*
 * Single-key rewarded ad on TTPBaseRewardedAdImpl: one key serves as both next and current unit,
 * and load outcomes go to the listener with the request id kept.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

class TTPRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val key: String,
    rewardedAdsListener: TTPRewardedAdsListener
) : TTPBaseRewardedAdImpl(serviceMap, rewardedAdsListener) {

    override fun getTag(): String = "TTPRewardedAdImpl"

    /**
     * Next and current both return key, so there is only one unit to move through.
     */
    override fun getNextAdUnitKey(): String = key

    override fun getCurrentAdUnitKey(): String = key

    override fun reportAdLoaded(key: String, networkName: String, adRequestId: String) {
        // Stored before the listener calls, so code they reach sees this load's request id.
        this.adRequestId = adRequestId
        rewardedAdsListener.onLoaded(this, adValue, key, false)
        adValue?.let {
            rewardedAdsListener.onAdRevenueReceived(it)
        }
        // Unlike the preloading class, onAdIsReady is sent on every successful load.
        rewardedAdsListener.onAdIsReady(network)
    }

    override fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String) {
        this.adRequestId = adRequestId
        // Every load failure is reported, the single unit being always the last, followed by
        // onAdIsNotReady.
        rewardedAdsListener.onFailedToLoad(this, error, key, isLast, false)
        rewardedAdsListener.onAdIsNotReady(error, network)
    }
}
