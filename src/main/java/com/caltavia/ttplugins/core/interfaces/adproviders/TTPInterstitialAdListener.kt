package com.caltavia.ttplugins.core.interfaces.adproviders

/**
 * The interstitial manager's events, handed in by its caller. The CPMs are the floor algorithm's
 * (calculated and ad-unit), null outside the floor-adjusted and dynamic modes.
 */
interface TTPInterstitialAdListener {
    fun sendAdRequest(key: String, adRequestId: String, calculatedCpm: Double? = null, adUnitCpm: Double? = null)
    fun onLoaded(interstitialAd: TTPAd, adValue: Double?, key: String, hasFallback: Boolean, calculatedCpm: Double? = null, adUnitCpm: Double? = null)
    /** available: whether another ad unit may still be tried. */
    fun onFailedToLoad(interstitialAd: TTPAd, message: String, key: String?, available: Boolean, calculatedCpm: Double? = null, adUnitCpm: Double? = null)
    fun onAdIsReady(network: String)
    fun onAdIsNotReady(message: String, network: String)
    fun onAdRevenueReceived(revenue: Double)
    fun onILRDDataReceived(interstitialAd: TTPAd, ilrdData: TTPILRDData, key: String, calculatedCpm: Double? = null, adUnitCpm: Double? = null)
    fun onAdRevenuePaid(interstitialAd: TTPAd, ilrdData: TTPILRDData)
    fun onShown(interstitialAd: TTPAd)
    fun onShowFailed(interstitialAd: TTPAd, message: String, key: String)
    fun onClick(interstitialAd: TTPAd)
    fun onClosed(interstitialAd: TTPAd)
    fun disableAd()
    fun onDebugCurrentAdShow(keys: List<String>, networks: List<String>, revenues: List<Double>)
}
