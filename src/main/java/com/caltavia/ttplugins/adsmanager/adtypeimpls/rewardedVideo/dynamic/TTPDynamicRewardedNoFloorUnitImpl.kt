/*
 * Loads one key with no floor and keeps no ad history, because the collector is null. Each failure
 * schedules startCaching again through the base backoff timer after 2, 4, 8 seconds and so on, up
 * to 64 seconds. It stops once a load succeeds or the unit is disabled.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * No-floor rewarded unit — loads without a floor and retries failed
 * loads with an exponential backoff.
 */
class TTPDynamicRewardedNoFloorUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    key: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    delegate: TTPDynamicRewardedUnitDelegate,
    adRequester: TTPRewardedAdRequester = TTPRewardedAdRequester.DEFAULT,
) : TTPDynamicRewardedAdUnitImpl(
    serviceMap = serviceMap,
    key = key,
    rewardedAdsListener = rewardedAdsListener,
    delegate = delegate,
    collector = null,
    adRequester = adRequester,
) {

    companion object {
        private const val TAG = "TTPDynRvNoFloorUnit"
    }

    override fun getTag(): String = TAG

    override fun startCaching() {
        if (disabled) return
        Log.d(TAG, "startCaching: key=$key")
        // Clearing the floor on each attempt means both the request event and the onLoaded report
        // carry a null CPM.
        adUnitCpm = null
        loadCurrentKey()
    }

    override fun handleLoadFailure(error: String) {
        cacheAdWithDelay { startCaching() }
    }
}
