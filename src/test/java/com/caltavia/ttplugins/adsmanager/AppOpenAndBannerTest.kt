/*
 * Drives app-open ads through a single loader and a preloading loader, and banners through their
 * request cycle, checking the exact order of the events each one reports. The banner tests cover a
 * start with no key, the cycle's second request, the log line of the active-state toggle, a key
 * swap, stopping, and two quick key changes.
 */
package com.caltavia.ttplugins.adsmanager

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.google.android.libraries.ads.mobile.sdk.AdsStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppOpenAndBannerTest {
    /**
     * Keeps app-open events as bare names without keys; the test shares one instance between both
     * loaders, so counts add up across them.
     */
    private class AppOpenRecorder : TTPAppOpenAdListener {
        val calls = ArrayList<String>()
        override fun onLoaded(ad: TTPAd, adValue: Double?) { calls.add("loaded") }
        override fun onFailedToLoad(ad: TTPAd, message: String) { calls.add("failed:$message") }
        override fun onShown(ad: TTPAd) { calls.add("shown") }
        override fun onShowFailed(message: String) { calls.add("showFailed") }
        override fun onClick(ad: TTPAd) { calls.add("click") }
        override fun onClosed(ad: TTPAd) { calls.add("closed") }
        override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) { calls.add("ilrd") }
        override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) { calls.add("paid") }
    }

    @Test
    fun appOpenLoadsOrPreloadsAndShows() {
        val (activity, services) = Ads.start()
        val ads = services.getService(TTPAdsManager::class.java)!!
        val single = ads.getAppOpenAd(false)
        val listener = AppOpenRecorder()
        single.setAdListener(listener)
        // open-missing is in the no-fill set before its load, so that load ends in "failed:No
        // fill." with no ad.
        AdsStandIn.noFillUnits.add("open-missing")
        single.loadAd(activity, "open-missing")
        Ads.waitFor { listener.calls.isNotEmpty() }
        assertEquals(listOf("failed:No fill."), listener.calls)
        single.loadAd(activity, "open-1")
        Ads.waitFor { single.isLoaded }
        single.show(activity)
        Ads.waitFor { "closed" in listener.calls }
        // ilrd and paid both fall between shown and closed, ilrd first; after the close, the
        // single loader reports not loaded.
        assertEquals(listOf("failed:No fill.", "loaded", "shown", "ilrd", "paid", "closed"), listener.calls)
        assertFalse(single.isLoaded)

        val preloading = ads.getAppOpenAd(true)
        // Repeated calls with true return the same preloading loader, so settings made on it hold
        // for later callers.
        assertSame(preloading, ads.getAppOpenAd(true))
        preloading.setAdListener(listener)
        preloading.setPreloadNumOfAds(2)
        preloading.loadAd(activity, "open-2")
        // The count includes open-1's earlier load, so 3 means open-2 loaded twice, once for each
        // of the two preloaded ads.
        Ads.waitFor { listener.calls.count { it == "loaded" } == 3 }
        preloading.show(activity)
        Ads.waitFor { listener.calls.count { it == "closed" } == 2 }
        // Unlike the single loader, the preloading one still reports loaded after showing one ad.
        assertTrue(preloading.isLoaded)
    }

    @Test
    fun bannerRequestsCyclesPausesAndSwapsKeys() {
        val (_, services) = Ads.start()
        val listener = BannerRecorder()
        val banners = services.getService(TTPAdsManager::class.java)!!.createBannerManager(listener)
        // There is no view before any banner has loaded.
        assertNull(banners.currentAdView)
        banners.startRequesting()
        // With no key set, startRequesting sends no request event at that point; the check is made
        // at once, with no wait.
        assertEquals(emptyList<String>(), listener.calls)

        banners.setAdKey("banner-1")
        // With an interval of 1, the wait below expects the cycle's second request for banner-1
        // within 3000 ms.
        banners.setRequestCycleInterval(1)
        banners.startRequesting()
        Ads.waitFor { listener.has("ilrd:banner-1") }
        // The first load reports request, loaded and an ilrd whose adUnitId is the key, in that
        // order.
        assertEquals(listOf("request:banner-1", "loaded", "ilrd:banner-1"), listener.calls.take(3))
        assertNotNull(banners.currentAdView)
        assertTrue(banners.adaptiveBannerSize.height > 0)
        Ads.waitFor(3000) { listener.calls.count { it == "request:banner-1" } == 2 }

        // Clearing first means the log check sees only lines from the false-then-true toggle, and
        // one of those must mention either the remaining time or an immediate request.
        ShadowLog.clear()
        banners.notifyBannerActive(false)
        banners.notifyBannerActive(true)
        assertTrue(ShadowLog.getLogsForTag("TTPBannerManagerImpl").any { it.msg.contains("remaining time") || it.msg.contains("requesting immediately") })

        // Changing the key while requesting brings a request under the new key, with no new
        // startRequesting call.
        banners.setAdKey("banner-2")
        Ads.waitFor { listener.has("ilrd:banner-2") }
        assertTrue(listener.has("request:banner-2"))
        val countBeforeStop = listener.calls.size
        // After the stop, no event may arrive: the test sleeps 1200 ms, drains the looper once,
        // and compares the count taken before the stop.
        banners.stopRequesting()
        Thread.sleep(1200)
        Ads.waitFor { true }
        assertEquals(countBeforeStop, listener.calls.size)
    }

    @Test
    fun aSecondKeyChangeDropsThePendingPreload() {
        val (_, services) = Ads.start()
        val listener = BannerRecorder()
        val banners = services.getService(TTPAdsManager::class.java)!!.createBannerManager(listener)
        banners.setAdKey("banner-1")
        banners.startRequesting()
        Ads.waitFor { listener.has("ilrd:banner-1") }
        // Cleared so the list holds only events from the two key changes.
        listener.calls.clear()
        banners.setAdKey("banner-2")
        banners.setAdKey("banner-3")
        Ads.waitFor { listener.has("ilrd:banner-3") }
        // Both key changes send a request, but only banner-3 reports a load and ILRD; the exact
        // match proves banner-2's result is never reported.
        assertEquals(listOf("request:banner-2", "request:banner-3", "loaded", "ilrd:banner-3"), listener.calls)
    }
}
