/*
 * On every broadcast, reads the active network and writes it into mConnected, a flag this receiver
 * both reads and sets.
 */
package com.caltavia.ttplugins.openads

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/** Keeps the service's connected flag, and caches when the device is back online. */
class ConnectivityReceiver(private val openAds: TTPOpenAdsImpl) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null with no active network, which the == true check turns into
        // offline.
        @Suppress("DEPRECATION")
        val connected = manager.activeNetworkInfo?.isConnected == true
        // Compared before mConnected is overwritten, so only an offline-to-online change caches; a
        // repeated connected broadcast does nothing.
        val cameOnline = connected && !openAds.mConnected
        openAds.mConnected = connected
        if (cameOnline) {
            openAds.handleCaching("connectivity")
        }
    }
}
