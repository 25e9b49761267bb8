package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * Floor-adjusted rewarded unit — uses [TTPDynamicModeCoordinator] to
 * get a per-key floor before each load. When no floor is returned, a
 * sentinel is tracked and the unit loads with a zero floor after a delay.
 */
class TTPDynamicRewardedFloorUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    key: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    delegate: TTPDynamicRewardedUnitDelegate,
    collector: TTPAdHistoryCollector,
    private val coordinator: TTPDynamicModeCoordinator,
    adRequester: TTPRewardedAdRequester = TTPRewardedAdRequester.DEFAULT,
) : TTPDynamicRewardedAdUnitImpl(
    serviceMap = serviceMap,
    key = key,
    rewardedAdsListener = rewardedAdsListener,
    delegate = delegate,
    collector = collector,
    adRequester = adRequester,
) {

    companion object {
        private const val TAG = "TTPDynRvFloorUnit"
    }

    /**
     * `true` when the coordinator returned no floor; failed loads are then
     * retried with a zero floor.
     */
    private var jsReturnedNil = false

    override fun getTag(): String = TAG

    override fun startCaching() {
        if (disabled) return
        Log.d(TAG, "startCaching: requesting floor for key=$key")
        coordinator.getFloorForAdUnit(key) { floor ->
            if (disabled) return@getFloorForAdUnit
            if (floor == null) {
                Log.d(TAG, "startCaching: JS returned null, tracking sentinel key=$key")
                jsReturnedNil = true
                // A sentinel row is recorded instead of a request row, and the first zero-floor
                // load waits through the backoff delay.
                collector?.trackSentinelData(TTPAdType.REWARDED_ADS, key)
                cacheAdWithDelay { loadWithZeroFloor() }
            } else {
                Log.d(TAG, "startCaching: floor=$floor key=$key")
                jsReturnedNil = false
                adUnitCpm = floor
                // A new ad-history row is opened for every load; loadCurrentKey closes it with the
                // result.
                currentRowId = collector?.trackAdRequest(
                    TTPAdType.REWARDED_ADS, null, floor, key,
                )
                loadCurrentKey()
            }
        }
    }

    private fun loadWithZeroFloor() {
        if (disabled) return
        Log.d(TAG, "loadWithZeroFloor: key=$key")
        // Once no floor came back, retries keep using a zero floor and the coordinator is not
        // asked again until startCaching runs anew.
        adUnitCpm = 0.0
        currentRowId = collector?.trackAdRequest(
            TTPAdType.REWARDED_ADS, null, 0.0, key,
        )
        loadCurrentKey()
    }

    /**
     * Retries with a zero floor after a delay when no floor was returned,
     * otherwise asks the coordinator for a new floor right away.
     */
    override fun handleLoadFailure(error: String) {
        if (jsReturnedNil) {
            cacheAdWithDelay { loadWithZeroFloor() }
            return
        }
        // A failure with a real floor asks for a fresh floor right away, with no backoff delay.
        startCaching()
    }
}
