/*
 * Receives notice that an ad was shown, with its network name, or dismissed.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

interface ShowingCallback {
    fun onShow(adNetwork: String)
    fun onDismiss()
}
