package com.caltavia.ttplugins.core.interfaces.adproviders

/**
 * The rewarded manager's events, handed in by its caller. The CPMs are the floor algorithm's
 * (calculated and ad-unit), null outside the floor-adjusted and dynamic modes.
 */
interface TTPRewardedAdsListener {
    /**
     * Sent once per ad-unit request, before its outcome; the CPM defaults let callers outside the
     * floor modes leave them out.
     */
    fun sendAdRequest(key: String, adRequestId: String, calculatedCpm: Double? = null, adUnitCpm: Double? = null)
    fun onLoaded(rewardedAd: TTPAd, adValue: Double?, key: String, hasFallback: Boolean, calculatedCpm: Double? = null, adUnitCpm: Double? = null)
    /**
     * available: true when this failure ends the load, so no other ad unit will be tried for it:
     * a waterfall's or floor coordinator's last unit, and every failure of the single-unit,
     * preloading and dynamic modes; false while a later unit is still to come.
     * waterfall: the failure is in waterfall mode.
     */
    fun onFailedToLoad(rewardedAd: TTPAd, message: String, key: String?, available: Boolean, waterfall: Boolean, calculatedCpm: Double? = null, adUnitCpm: Double? = null)
    fun onAdIsReady(network: String)
    fun onAdIsNotReady(message: String, network: String)
    fun onAdRevenueReceived(revenue: Double)
    /**
     * In dynamic mode the shown ad's revenue data arrives after onShown, keyed by its ad unit.
     */
    fun onILRDDataReceived(rewardedAd: TTPAd, ilrdData: TTPILRDData, key: String, calculatedCpm: Double? = null, adUnitCpm: Double? = null)
    fun onAdRevenuePaid(rewardedAd: TTPAd, ilrdData: TTPILRDData)
    fun onShown(rewardedAd: TTPAd)
    fun onShowFailed(rewardedAd: TTPAd, message: String, key: String)
    fun onClick(rewardedAd: TTPAd)
    fun onClosed(rewardedAd: TTPAd)
    fun disableAd()
    /**
     * The three lists are index-aligned, e.g. keys [d-high, d-null, d-none] with revenues [4.0,
     * 0.0, 1.0].
     */
    fun onDebugCurrentAdShow(keys: List<String>, networks: List<String>, revenues: List<Double>)
}
