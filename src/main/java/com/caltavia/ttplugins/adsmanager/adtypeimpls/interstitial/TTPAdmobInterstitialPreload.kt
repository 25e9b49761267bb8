/*
 * Adds startPreloading, which takes a count of ads, and a show that takes no callback.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

interface TTPAdmobInterstitialPreload : TTPAdmobInterstitialBase {
    fun show()
    fun startPreloading(preloadNumOfAds: Int)
}
