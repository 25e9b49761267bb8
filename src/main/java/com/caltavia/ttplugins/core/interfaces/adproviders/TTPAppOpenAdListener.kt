/*
 * Set on a TTPAppOpenAd through setAdListener. Every event but onShowFailed receives the ad, and
 * onLoaded also receives its value, which may be null.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

/** The app-open ad's events. */
interface TTPAppOpenAdListener {
    fun onLoaded(ad: TTPAd, adValue: Double?)
    fun onFailedToLoad(ad: TTPAd, message: String)
    fun onShown(ad: TTPAd)
    fun onShowFailed(message: String)
    fun onClick(ad: TTPAd)
    fun onClosed(ad: TTPAd)
    fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData)
    fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData)
}
