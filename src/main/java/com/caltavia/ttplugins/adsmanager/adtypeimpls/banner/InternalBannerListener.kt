/*
 * Callback contract through which a banner reports a load failure message, a successful load, or
 * received TTPILRDData.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData

interface InternalBannerListener {
    fun onAdFailedToLoad(message: String)
    fun onAdLoaded()
    fun onILRDDataReceived(data: TTPILRDData)
}
