package com.caltavia.ttplugins.core.interfaces.adproviders

/**
 * The interstitial manager's events, handed in by its caller. The CPMs are the floor algorithm's
 * (calculated and ad-unit), null outside the floor-adjusted and dynamic modes.
 */
interface TTPInterstitialAdListener {
    /**
     * Sent once per ad-unit request, before its outcome; the CPM defaults let callers outside the
     * floor modes leave them out.
     */
    fun sendAdRequest(key: String, adRequestId: String, calculatedCpm: Double? = null, adUnitCpm: Double? = null)
    fun onLoaded(interstitialAd: TTPAd, adValue: Double?, key: String, hasFallback: Boolean, calculatedCpm: Double? = null, adUnitCpm: Double? = null)
    /**
     * available: true when this failure ends the load, so no other ad unit will be tried for it:
     * a waterfall's or floor coordinator's last unit, and every failure of the single-unit,
     * preloading and dynamic modes; false while a later unit is still to come.
     */
    fun onFailedToLoad(interstitialAd: TTPAd, message: String, key: String?, available: Boolean, calculatedCpm: Double? = null, adUnitCpm: Double? = null)
    fun onAdIsReady(network: String)
    /**
     * The message carries the reason, such as "floor adjusted exhausted" once every floor-adjusted
     * unit has failed.
     */
    fun onAdIsNotReady(message: String, network: String)
    fun onAdRevenueReceived(revenue: Double)
    fun onILRDDataReceived(interstitialAd: TTPAd, ilrdData: TTPILRDData, key: String, calculatedCpm: Double? = null, adUnitCpm: Double? = null)
    fun onAdRevenuePaid(interstitialAd: TTPAd, ilrdData: TTPILRDData)
    fun onShown(interstitialAd: TTPAd)
    fun onShowFailed(interstitialAd: TTPAd, message: String, key: String)
    fun onClick(interstitialAd: TTPAd)
    fun onClosed(interstitialAd: TTPAd)
    fun disableAd()
    /**
     * The three lists are index-aligned: entry i of each describes the same ad.
     */
    fun onDebugCurrentAdShow(keys: List<String>, networks: List<String>, revenues: List<Double>)
}
