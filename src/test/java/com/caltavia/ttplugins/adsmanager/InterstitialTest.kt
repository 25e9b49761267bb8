/*
 * Exercises the interstitial manager that the ads service creates, in single, waterfall, preload
 * and disabled modes, and checks the exact order of callbacks that a recorder captures. Each
 * manager comes from a fresh Ads.start, is bound to the test's recorder and gets its mode before
 * startCaching is called. Loading and showing finish asynchronously, so each check waits on
 * Ads.waitFor first. Switches on AdsStandIn decide for each ad unit whether a request fills and
 * what value it pays.
 */
package com.caltavia.ttplugins.adsmanager

import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.google.android.libraries.ads.mobile.sdk.AdsStandIn
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InterstitialTest {
    /**
     * One recorder serves every manager a test creates, so later checks use clear, take, last or
     * counts instead of comparing the whole history.
     */
    private val listener = InterstitialRecorder()

    private fun manager(mode: TTPInterMode): TTPInterstitialManager {
        val (_, services) = Ads.start()
        // setConfiguration runs before the manager is returned, so each test only has to call
        // startCaching.
        return services.getService(TTPAdsManager::class.java)!!.createInterstitialManager(listener).apply { setConfiguration(mode) }
    }

    @Test
    fun singleCachingLoadsShowsInOrderAndCachesAgainOnDismiss() {
        val manager = manager(TTPInterMode.SingleCaching("inter-1"))
        // 2,500,000 micros shows up as revenue 2.5 in the recorder, and the same micros value
        // reaches MBridgeRevenueManager after the ad is shown.
        AdsStandIn.adValueMicros["inter-1"] = 2_500_000
        manager.startCaching()
        Ads.waitFor { manager.isLoaded }
        assertEquals(listOf("request:inter-1", "loaded:inter-1", "revenue:2.5", "ready:admob"), listener.calls)

        listener.calls.clear()
        manager.show()
        // Waiting for exactly one new loaded entry shows that dismissing the ad requests the same
        // unit again.
        Ads.waitFor { listener.calls.count { it == "loaded:inter-1" } == 1 }
        assertEquals(listOf("shown", "ilrd:inter-1", "paid:2.5", "closed", "request:inter-1", "loaded:inter-1"), listener.calls.take(6))
        assertEquals(2_500_000L, MBridgeRevenueManager.tracked.last().valueMicros)

        // A failure of the single unit names it and ends the load.
        val failing = manager(TTPInterMode.SingleCaching("inter-2"))
        AdsStandIn.noFillUnits.add("inter-2")
        failing.startCaching()
        Ads.waitFor { listener.has("failed:inter-2") }
        // A failure that ends the load reports available as true, as the last waterfall key does
        // below, while a failure with keys still left reports false.
        assertEquals(true, listener.failures.last().getBoolean("available"))
    }

    @Test
    fun waterfallFallsBackToTheNextKeyThenBacksOffAfterTheLast() {
        val manager = manager(TTPInterMode.Waterfall(listOf("w-1", "w-2")))
        AdsStandIn.noFillUnits.add("w-1")
        manager.startCaching()
        Ads.waitFor { manager.isLoaded }
        // w-1 fails with no fill, so the waterfall moves on to w-2 in the same caching pass.
        assertEquals(listOf("request:w-1", "failed:w-1", "request:w-2", "loaded:w-2"), listener.calls.take(4))
        assertEquals(false, listener.failures[0].getBoolean("available"))

        val failing = manager(TTPInterMode.Waterfall(listOf("w-3", "w-4")))
        AdsStandIn.noFillUnits.addAll(listOf("w-3", "w-4"))
        // Clearing the log first means only retry messages from this manager can match below.
        ShadowLog.clear()
        failing.startCaching()
        // When every key fails, the listener gets notReady with the no-fill message, and then a
        // retry is scheduled: the log shows retry 1 with a 2 s delay.
        Ads.waitFor { listener.has("notReady:No fill.") }
        assertEquals(true, listener.failures.last().getBoolean("available"))
        Ads.waitFor { ShadowLog.getLogsForTag("TTPInterstitialManagerImpl").any { it.msg == "cacheNextAdWithDelay: retry=1, delay=2s" } }
        assertFalse(failing.isLoaded)
    }

    @Test
    fun preloadCachingServesFromTheBufferAndDisabledCachesNothing() {
        val manager = manager(TTPInterMode.PreloadCaching("pre-1", 2))
        manager.startCaching()
        // A buffer size of 2 loads pre-1 twice, yet ready is reported only once.
        Ads.waitFor { listener.calls.count { it == "loaded:pre-1" } == 2 }
        assertEquals(1, listener.calls.count { it.startsWith("ready:") })
        manager.show()
        Ads.waitFor { listener.has("closed") }
        assertTrue(listener.has("shown"))
        // A show takes one ad out of the buffer, so a third load refills it and isLoaded stays
        // true.
        Ads.waitFor { listener.calls.count { it == "loaded:pre-1" } == 3 }
        assertTrue(manager.isLoaded)

        val disabled = manager(TTPInterMode.Disabled)
        listener.calls.clear()
        disabled.startCaching()
        Ads.waitFor { true }
        assertEquals(emptyList<String>(), listener.calls)
        // Disabled mode must produce no recorder calls and no loaded ad after startCaching.
        assertFalse(disabled.isLoaded)
    }
}
