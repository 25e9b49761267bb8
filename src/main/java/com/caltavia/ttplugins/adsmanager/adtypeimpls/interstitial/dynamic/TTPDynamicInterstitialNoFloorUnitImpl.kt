/*
 * Loads interstitials with no CPM floor. startCaching clears adUnitCpm to null and calls the
 * inherited load directly, and any load failure schedules another startCaching through
 * cacheAdWithDelay. A null collector goes to the base class, so this mode records no request
 * history.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

/**
 * No-floor mode: loads interstitial ads without any CPM floor.
 */
class TTPDynamicInterstitialNoFloorUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    key: String,
    interstitialAdsListener: TTPInterstitialAdListener,
    delegate: TTPDynamicInterstitialUnitDelegate,
    adRequester: TTPInterstitialAdRequester = TTPInterstitialAdRequester.DEFAULT
) : TTPDynamicInterstitialAdUnitImpl(serviceMap, key, interstitialAdsListener, delegate, null, adRequester) {

    companion object {
        private const val TAG = "TTPDynInterNoFloorUnit"
    }

    override fun getTag(): String = TAG

    override fun startCaching() {
        if (disabled) return

        Log.d(TAG, "startCaching: key=$key")
        adUnitCpm = null
        loadCurrentKey()
    }

    /**
     * The error is not inspected. Retries repeat until disabled makes startCaching return early.
     */
    override fun handleLoadFailure(error: String) {
        // Retry after a delay
        cacheAdWithDelay { startCaching() }
    }
}
