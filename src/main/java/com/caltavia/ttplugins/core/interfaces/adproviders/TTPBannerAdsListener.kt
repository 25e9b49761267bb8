package com.caltavia.ttplugins.core.interfaces.adproviders

/** The banner manager's events, handed in by its caller. */
interface TTPBannerAdsListener {
    /**
     * Sent before each banner load; the key may be null in this contract, the request id may not.
     */
    fun sendAdRequestEvent(key: String?, requestId: String)
    fun onAdLoaded(banner: TTPAd, adValue: Double?)
    fun onAdFailedToLoad(banner: TTPAd, message: String)
    fun onILRDData(banner: TTPAd, data: TTPILRDData)
}
