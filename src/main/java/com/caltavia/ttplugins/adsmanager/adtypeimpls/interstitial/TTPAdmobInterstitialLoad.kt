/*
 * Adds a suspending loadAd, which returns a Boolean and takes a success callback, and a show that
 * reports through ShowingCallback.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

interface TTPAdmobInterstitialLoad : TTPAdmobInterstitialBase {
    suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean
    fun show(showingCallback: ShowingCallback)
}
