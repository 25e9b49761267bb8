/*
 * Applies the interstitial checks to rewarded video managers: each mode is set before
 * startCaching, and a shared RewardedRecorder records the order of callbacks. The key rule is that
 * the reward callback arrives before the closed callback, in both single and preload modes.
 */
package com.caltavia.ttplugins.adsmanager

import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager
import com.google.android.libraries.ads.mobile.sdk.AdsStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RewardedTest {
    /**
     * One recorder is shared by every manager in a test and also serves as the show listener.
     */
    private val listener = RewardedRecorder()

    private fun manager(mode: TTPRvMode): TTPRewardedVideoManager {
        val (_, services) = Ads.start()
        return services.getService(TTPAdsManager::class.java)!!.createRewardedVideoManager(listener).apply { setConfiguration(mode) }
    }

    @Test
    fun singleCachingDeliversTheRewardBeforeClose() {
        val manager = manager(TTPRvMode.SingleCaching("rv-1"))
        manager.startCaching()
        Ads.waitFor { manager.isLoaded }
        assertEquals(listOf("request:rv-1", "loaded:rv-1", "ready:admob"), listener.calls)
        listener.calls.clear()
        // Passing the recorder as the show listener puts reward and close events in the same
        // ordered list as load events.
        manager.show(listener)
        Ads.waitFor { listener.has("closed") }
        // No adValueMicros is set for rv-1, so the paid callback reports 0.0.
        assertEquals(listOf("shown", "ilrd:rv-1", "paid:0.0", "reward:1 coins", "closed"), listener.calls.take(5))
    }

    @Test
    fun waterfallFallsBackAndPreloadingRewardsFromTheBuffer() {
        val waterfall = manager(TTPRvMode.Waterfall(listOf("rw-1", "rw-2")))
        AdsStandIn.noFillUnits.add("rw-1")
        waterfall.startCaching()
        Ads.waitFor { waterfall.isLoaded }
        assertEquals(listOf("request:rw-1", "failed:rw-1", "request:rw-2", "loaded:rw-2"), listener.calls.take(4))
        // The first key's failure reports available as false because rw-2 is still left to try.
        assertEquals(false, listener.failures[0].getBoolean("available"))

        val preload = manager(TTPRvMode.PreloadCaching("rp-1", 1))
        listener.calls.clear()
        preload.startCaching()
        Ads.waitFor { preload.isLoaded }
        preload.show(listener)
        Ads.waitFor { listener.has("closed") }
        // Only the relative order is checked, so other calls, such as a refill request, may appear
        // in between.
        assertTrue(listener.calls.indexOf("reward:1 coins") < listener.calls.indexOf("closed"))

        val disabled = manager(TTPRvMode.Disabled("off"))
        disabled.startCaching()
        Ads.waitFor { true }
        // Disabled takes a string here, unlike the interstitial mode, and still leaves no ad
        // loaded.
        assertFalse(disabled.isLoaded)
    }
}
