/*
 * Adapts the ads manager's app-open ad to the open-ads provider interface. loadAd takes a fresh ad
 * from the ads manager, the preloading kind when a preload count above zero was set beforehand,
 * registers itself as the ad's listener and loads it. The ad's events are then relayed to the
 * listener given in setListener, identified by network name. Revenue-paid data is kept for the
 * Firebase impression event.
 */
package com.caltavia.ttplugins.core

import android.util.Log
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import org.json.JSONObject

/**
 * The app-open provider over the ads manager's app-open ad (the preloading one when a preload
 * count is set), relaying the ad's events to the open-ads service.
 */
class TTPAppOpenProviderImpl(private val serviceMap: TTPServiceManager.ServiceMap) : TTPAppOpenProvider, TTPAppOpenAdListener {
    private var listener: TTPAppOpenListener? = null
    private var ad: TTPAppOpenAd? = null
    private var key: String? = null
    private var preloadNumberOfAds = 0
    private var lastRevenue: TTPILRDData? = null
    private var showParameters = JSONObject()

    /**
     * Looked up on each use, so the service map's current activity is used.
     */
    private val activity get() = serviceMap.getService(TTPAppInfo::class.java).activity

    override fun setListener(listener: TTPAppOpenListener) {
        this.listener = listener
    }

    override fun loadAd(key: String, landscape: Boolean, consent: Boolean) {
        Log.d(TAG, "loadAd: key=$key landscape=$landscape consent=$consent preload=$preloadNumberOfAds")
        this.key = key
        // Without an ads manager the key is still recorded but no ad is made, so loaded() stays
        // false.
        val adsManager = serviceMap.getService(TTPAdsManager::class.java) ?: return
        val appOpenAd = adsManager.getAppOpenAd(preloadNumberOfAds > 0)
        // setPreloadNumberOfAds only affects later loads, since the count is read here.
        if (preloadNumberOfAds > 0) appOpenAd.setPreloadNumOfAds(preloadNumberOfAds)
        appOpenAd.setAdListener(this)
        ad = appOpenAd
        appOpenAd.loadAd(activity, key)
    }

    override fun loaded(): Boolean = ad?.isLoaded == true

    override fun show() {
        val appOpenAd = ad ?: return
        // Parameters are recorded before show, so they are in place for the show event.
        showParameters = JSONObject().put("adType", "APP_OPEN").put("adUnitId", key)
            .put("network", appOpenAd.adNetwork).put("adRequestId", appOpenAd.adRequestId)
        appOpenAd.show(activity)
    }

    override fun setPreloadNumberOfAds(preloadNumberOfAds: Int) {
        this.preloadNumberOfAds = preloadNumberOfAds
    }

    override fun getAdShowEventParameters(): JSONObject = showParameters

    /**
     * org.json drops a key whose value is null, so ad_source, value and currency are absent until
     * an ad exists and revenue has been paid.
     */
    override fun createFirebaseAdImpressionEvent(): JSONObject = JSONObject()
        .put("ad_platform", "admob")
        .put("ad_format", "APP_OPEN")
        .put("ad_unit_name", key)
        .put("ad_source", ad?.adNetwork)
        .put("value", lastRevenue?.revenue?.toDouble())
        .put("currency", lastRevenue?.currency)

    override fun onLoaded(ad: TTPAd, adValue: Double?) { listener?.onAdLoaded(ad.adNetwork) }

    override fun onFailedToLoad(ad: TTPAd, message: String) { listener?.onAdFailedToLoad(ad.adNetwork, message) }

    override fun onShown(ad: TTPAd) { listener?.onAdShown(ad.adNetwork) }

    /**
     * No ad comes with a show failure, so only the message is relayed.
     */
    override fun onShowFailed(message: String) { listener?.onAdFailedToShow(message) }

    override fun onClick(ad: TTPAd) { listener?.onAdClicked(ad.adNetwork) }

    override fun onClosed(ad: TTPAd) { listener?.onAdClosed(ad.adNetwork) }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        listener?.onILRD(JSONObject().put("revenue", ilrdData.revenue.toDouble()).put("currency", ilrdData.currency)
            .put("precision", ilrdData.precision).put("network", ad.adNetwork).put("adUnitId", key))
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        // Only the latest revenue is kept, and it is not cleared between ads.
        lastRevenue = ilrdData
    }

    companion object {
        private const val TAG = "TTPAppOpenProvider"
    }
}
