/*
 * Fetches a CPM floor from the coordinator before each interstitial load, records the request in
 * the ad history collector, then calls the inherited load. When the coordinator's callback
 * delivers null, it records sentinel data and schedules a delayed load at a 0.0 floor. The
 * jsReturnedNil flag remembers which path the last floor answer took. handleLoadFailure uses it to
 * retry the same way: delayed zero-floor reloads after a null, a fresh floor request otherwise.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.trackAdRequest
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

/**
 * Floor mode: asks the coordinator for a CPM floor before each load.
 * If JS returns null, tracks sentinel data in the ad history and
 * loads with a zero floor.
 */
class TTPDynamicInterstitialFloorUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    key: String,
    interstitialAdsListener: TTPInterstitialAdListener,
    delegate: TTPDynamicInterstitialUnitDelegate,
    collector: TTPAdHistoryCollector,
    private val coordinator: TTPDynamicModeCoordinator,
    adRequester: TTPInterstitialAdRequester = TTPInterstitialAdRequester.DEFAULT
) : TTPDynamicInterstitialAdUnitImpl(serviceMap, key, interstitialAdsListener, delegate, collector, adRequester) {

    companion object {
        private const val TAG = "TTPDynInterFloorUnit"
    }

    /**
     * Set on every floor callback and true only while the latest answer was null.
     */
    private var jsReturnedNil = false

    override fun getTag(): String = TAG

    override fun startCaching() {
        if (disabled) return

        Log.d(TAG, "startCaching: requesting floor for key=$key")

        // The callback may run later, so disabled is checked again inside it to drop a floor that
        // arrives after the unit was disabled.
        coordinator.getFloorForAdUnit(key) { cpm ->
            if (disabled) return@getFloorForAdUnit

            if (cpm == null) {
                // JS returned null — report into sentinel data
                Log.d(TAG, "startCaching: JS returned null, tracking sentinel key=$key")
                jsReturnedNil = true
                // Without a collector nothing is tracked, but the zero-floor load still goes
                // ahead.
                collector?.trackSentinelData(TTPAdType.INTERSTITIALS, key)
                // Unlike a real floor, which loads at once, the zero-floor load is deferred
                // through cacheAdWithDelay.
                cacheAdWithDelay { loadWithZeroFloor() }
            } else {
                Log.d(TAG, "startCaching: floor=$cpm key=$key")
                jsReturnedNil = false
                adUnitCpm = cpm
                // Keeps the row returned for this request, or null when there is no collector.
                currentRowId = collector?.trackAdRequest(
                    adType = TTPAdType.INTERSTITIALS,
                    sessionId = null,
                    cpm = cpm,
                    adUnit = key
                )
                loadCurrentKey()
            }
        }
    }

    /**
     * Still records a request row at cpm 0.0, so the history shows zero-floor loads too.
     */
    private fun loadWithZeroFloor() {
        if (disabled) return
        Log.d(TAG, "loadWithZeroFloor: key=$key")
        adUnitCpm = 0.0
        currentRowId = collector?.trackAdRequest(
            adType = TTPAdType.INTERSTITIALS,
            sessionId = null,
            cpm = 0.0,
            adUnit = key
        )
        loadCurrentKey()
    }

    /**
     * After a null floor, failures keep scheduling delayed zero-floor loads without asking the
     * coordinator again; after a real floor, a failure requests a new floor at once.
     */
    override fun handleLoadFailure(error: String) {
        if (jsReturnedNil) {
            cacheAdWithDelay { loadWithZeroFloor() }
        } else {
            // Request a fresh floor
            startCaching()
        }
    }
}
