/*
 * Extends TTPAd with a disable call that both the load and preload variants inherit.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd

interface TTPAdmobInterstitialBase: TTPAd {
    fun disable()
}
