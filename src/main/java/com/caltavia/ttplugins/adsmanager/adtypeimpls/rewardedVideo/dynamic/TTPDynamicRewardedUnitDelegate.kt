package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

/**
 * Receives load results from a [TTPDynamicRewardedAdUnitImpl].
 */
interface TTPDynamicRewardedUnitDelegate {
    /** Unit has a loaded ad ready to show. */
    fun onUnitReady(unit: TTPDynamicRewardedAdUnitImpl, network: String)

    /** A load attempt of the unit failed. */
    fun onUnitFailedToLoad(unit: TTPDynamicRewardedAdUnitImpl, error: String, network: String)
}
