/*
 * Receives the dismissal of a shown ad and the network name that showed it.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

interface ShowingCallback {
    fun onDismiss()
    fun onShow(adNetwork: String)
}
