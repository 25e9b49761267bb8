package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

/**
 * Delegate for dynamic interstitial ad unit events.
 */
interface TTPDynamicInterstitialUnitDelegate {
    /**
     * Called when a unit has loaded; network names the source that served it.
     */
    fun onUnitReady(unit: TTPDynamicInterstitialAdUnitImpl, network: String)
    fun onUnitFailedToLoad(unit: TTPDynamicInterstitialAdUnitImpl, error: String, network: String)
}
