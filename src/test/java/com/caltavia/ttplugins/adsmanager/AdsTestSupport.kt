/*
 * Ads.start builds a Robolectric activity, lets a test add services, starts the service manager
 * and blocks until mediation is initiated, while waitFor polls a condition between drains of the
 * main looper. The recorders implement the three ad listener interfaces and flatten each event
 * into a tagged string in calls, so a test can check event order with list equality; they also
 * keep failure and last-load details as JSON so a test can check single fields.
 */
package com.caltavia.ttplugins.adsmanager

import android.app.Activity
import android.os.Looper
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.libraries.ads.mobile.sdk.AdsStandIn
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the suite as a host would, with the ads stand-in reset, and waits on the main looper. */
object Ads {
    /**
     * handIn runs on the service map before start, so a test can register a service, such as a
     * PopupMgr, that must be there when the services start. The map returned is the one handIn
     * saw. The call fails with a NullPointerException if no TTPAdProvider is registered, and with
     * "timed out" if mediation isn't initiated within 5000 ms.
     */
    fun start(config: JSONObject = JSONObject(), handIn: (TTPServiceManager.ServiceMap) -> Unit = {}): Pair<Activity, TTPServiceManager.ServiceMap> {
        // Both resets empty static state, such as AdsStandIn.noFillUnits, so an earlier test's
        // settings don't carry over into this one.
        AdsStandIn.reset()
        MobileAds.reset()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = TTPServiceManager(activity, config)
        handIn(manager.serviceMap)
        manager.start()
        waitFor { manager.serviceMap.getService(TTPAdProvider::class.java)!!.isMediationInitiated }
        return activity to manager.serviceMap
    }

    /**
     * Each pass drains the main looper, then checks the condition, then the deadline, so the
     * condition still gets one check after time runs out. A condition that is already true returns
     * after a single drain, which is why waitFor { true } works as a one-shot drain. With the
     * default 5000 ms and 10 ms pauses, that is roughly 500 passes at most.
     */
    fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            // The pause lets other threads run before the next drain.
            Thread.sleep(10)
        }
    }
}

/** Records every ad event as "name:key" (or "name" where no key is given). */
abstract class Recorder {
    val calls: MutableList<String> = ArrayList()
    val failures: MutableList<JSONObject> = ArrayList()
    var lastLoaded: JSONObject? = null

    /**
     * Locks calls, so an event added from another thread can't race a lookup through has.
     */
    protected fun record(call: String) { synchronized(calls) { calls.add(call) } }

    /**
     * adValue is stored as a string and the CPMs as numbers. A null leaves its key out, because
     * JSONObject.put with null removes the key, so getDouble on it throws instead of giving 0. The
     * dynamic test's adUnitCpm of 0.0 therefore shows that a zero was passed, not a null.
     */
    protected fun loaded(key: String, adValue: Double?, calculatedCpm: Double?, adUnitCpm: Double?) {
        lastLoaded = JSONObject().put("key", key).put("adValue", adValue?.toString()).put("calculatedCpm", calculatedCpm).put("adUnitCpm", adUnitCpm)
        record("loaded:$key")
    }

    /**
     * One entry per failure, in order, so failures[0] is the first unit's failure; the ad-unit CPM
     * isn't kept, and a null key records as "failed:null".
     */
    protected fun failed(key: String?, available: Boolean, calculatedCpm: Double?) {
        failures.add(JSONObject().put("key", key).put("available", available).put("calculatedCpm", calculatedCpm))
        record("failed:$key")
    }

    fun has(call: String) = synchronized(calls) { call in calls }
}

/**
 * Each override records one tagged string. notReady keeps the message, not the network. paid keeps
 * the revenue from the ILRD data. debug keeps both lists in their toString form, e.g.
 * "debug:[d-high, d-null, d-none]:[4.0, 0.0, 1.0]".
 */
class InterstitialRecorder : Recorder(), TTPInterstitialAdListener {
    override fun sendAdRequest(key: String, adRequestId: String, calculatedCpm: Double?, adUnitCpm: Double?) = record("request:$key")
    override fun onLoaded(interstitialAd: TTPAd, adValue: Double?, key: String, hasFallback: Boolean, calculatedCpm: Double?, adUnitCpm: Double?) = loaded(key, adValue, calculatedCpm, adUnitCpm)
    override fun onFailedToLoad(interstitialAd: TTPAd, message: String, key: String?, available: Boolean, calculatedCpm: Double?, adUnitCpm: Double?) = failed(key, available, calculatedCpm)
    override fun onAdIsReady(network: String) = record("ready:$network")
    override fun onAdIsNotReady(message: String, network: String) = record("notReady:$message")
    override fun onAdRevenueReceived(revenue: Double) = record("revenue:$revenue")
    override fun onILRDDataReceived(interstitialAd: TTPAd, ilrdData: TTPILRDData, key: String, calculatedCpm: Double?, adUnitCpm: Double?) = record("ilrd:$key")
    override fun onAdRevenuePaid(interstitialAd: TTPAd, ilrdData: TTPILRDData) = record("paid:${ilrdData.revenue}")
    override fun onShown(interstitialAd: TTPAd) = record("shown")
    override fun onShowFailed(interstitialAd: TTPAd, message: String, key: String) = record("showFailed:$key")
    override fun onClick(interstitialAd: TTPAd) = record("click")
    override fun onClosed(interstitialAd: TTPAd) = record("closed")
    override fun disableAd() = record("disabled")
    override fun onDebugCurrentAdShow(keys: List<String>, networks: List<String>, revenues: List<Double>) = record("debug:$keys:$revenues")
}

/**
 * Also the earned-reward listener, so the same object can be passed to show(listener); a failure's
 * waterfall flag isn't recorded.
 */
class RewardedRecorder : Recorder(), TTPRewardedAdsListener, TTPEarnedRewardListener {
    override fun sendAdRequest(key: String, adRequestId: String, calculatedCpm: Double?, adUnitCpm: Double?) = record("request:$key")
    override fun onLoaded(rewardedAd: TTPAd, adValue: Double?, key: String, hasFallback: Boolean, calculatedCpm: Double?, adUnitCpm: Double?) = loaded(key, adValue, calculatedCpm, adUnitCpm)
    override fun onFailedToLoad(rewardedAd: TTPAd, message: String, key: String?, available: Boolean, waterfall: Boolean, calculatedCpm: Double?, adUnitCpm: Double?) = failed(key, available, calculatedCpm)
    override fun onAdIsReady(network: String) = record("ready:$network")
    override fun onAdIsNotReady(message: String, network: String) = record("notReady:$message")
    override fun onAdRevenueReceived(revenue: Double) = record("revenue:$revenue")
    override fun onILRDDataReceived(rewardedAd: TTPAd, ilrdData: TTPILRDData, key: String, calculatedCpm: Double?, adUnitCpm: Double?) = record("ilrd:$key")
    override fun onAdRevenuePaid(rewardedAd: TTPAd, ilrdData: TTPILRDData) = record("paid:${ilrdData.revenue}")
    override fun onShown(rewardedAd: TTPAd) = record("shown")
    override fun onShowFailed(rewardedAd: TTPAd, message: String, key: String) = record("showFailed:$key")
    override fun onClick(rewardedAd: TTPAd) = record("click")
    override fun onClosed(rewardedAd: TTPAd) = record("closed")
    override fun disableAd() = record("disabled")
    override fun onDebugCurrentAdShow(keys: List<String>, networks: List<String>, revenues: List<Double>) = record("debug:$keys:$revenues")
    override fun onUserEarnedReward(amount: Int, type: String, network: String) = record("reward:$amount $type")
}

/**
 * Only the request event carries a key, so ilrd records the ILRD data's adUnitId and loaded
 * records just "loaded".
 */
class BannerRecorder : Recorder(), TTPBannerAdsListener {
    override fun sendAdRequestEvent(key: String?, requestId: String) = record("request:$key")
    override fun onAdLoaded(banner: TTPAd, adValue: Double?) = record("loaded")
    override fun onAdFailedToLoad(banner: TTPAd, message: String) = record("failed:$message")
    override fun onILRDData(banner: TTPAd, data: TTPILRDData) = record("ilrd:${data.adUnitId}")
}
