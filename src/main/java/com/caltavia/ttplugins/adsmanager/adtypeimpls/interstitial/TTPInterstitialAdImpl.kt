/*
 * Adapts the base interstitial load flow to a single ad unit key. Both `nextAdUnitKey` and
 * `currentAdUnitKey` return the constructor key, so every load request targets that one unit. On
 * success the listener hears, in order, loaded, revenue (when a value exists) and ready. On
 * failure it hears failed-to-load and then not-ready.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

class TTPInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val key: String,
    interstitialAdsListener: TTPInterstitialAdListener,
) : TTPBaseInterstitialAdImpl(serviceMap, interstitialAdsListener) {
    override fun getTag(): String {
        return "TTPInterstitialAdImpl"
    }

    override val nextAdUnitKey: String get() {
        return key
    }

    override val currentAdUnitKey: String get() {
        return key
    }

    /**
     * `hasFallback` is false because no second key exists to try after this one. The request id is
     * stored before the listener calls, so handlers can already read it.
     */
    override fun reportAdLoaded(key: String, networkName: String, adRequestId: String) {
        setAdRequestId(adRequestId)
        interstitialAdsListener.onLoaded(
            interstitialAd = this,
            adValue = getAdValue(),
            key = key,
            hasFallback = false,
        )

        // Revenue is reported only when `getAdValue` is non-null.
        getAdValue()?.let {
            interstitialAdsListener.onAdRevenueReceived(it)
        }
        interstitialAdsListener.onAdIsReady(getNetwork())
    }

    override fun reportAdFailedToLoad(
        key: String,
        error: String,
        isLast: Boolean,
        adRequestId: String
    ) {
        setAdRequestId(adRequestId)
        // The single unit is always the last, so every failure ends the load.
        interstitialAdsListener.onFailedToLoad(
            interstitialAd = this,
            message = error,
            key = key,
            available = isLast,
        )
        interstitialAdsListener.onAdIsNotReady(
            message = error,
            getNetwork()
        )
    }

}
