/*
 * Runs the interstitial and rewarded managers in their floor-adjusted and dynamic modes against a
 * JavaScript floor algorithm written to the app's files directory. It checks request order,
 * reported CPMs, the floor sent in request extras, and the history rows kept by the ad provider's
 * collector. It also covers a cache-on-show popup setup and a missing algorithm file.
 */
package com.caltavia.ttplugins.adsmanager

import android.app.Activity
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.enums.TTPsourceType
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.google.android.libraries.ads.mobile.sdk.AdsStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FloorModesTest {
    /**
     * Set by algorithm(), or directly from Ads.start in the cache-on-show test.
     */
    private lateinit var activity: Activity
    private lateinit var services: TTPServiceManager.ServiceMap

    /**
     * Starts the suite, writes the algorithm and returns its path. round() drops history up to and
     * including the last row that filled or carried neither CPM, so each filled load starts a
     * fresh round. nextAdUnit picks the first id not yet tried in the round, with calculatedCPM
     * twice the id's value and adUnitCPM the value itself, or null once all are tried: {fa-1: 5,
     * fa-2: 1} gives fa-1 at 10 and 5, then fa-2 at 2 and 1. floorForAdUnit gives 3.0, except null
     * for d-null.
     */
    private fun algorithm(): String {
        Ads.start().let { activity = it.first; services = it.second }
        return File(activity.filesDir, "floor.js").apply {
            writeText("""
                function round(history) {
                  var start = 0;
                  for (var i = 0; i < history.length; i++) {
                    var r = history[i];
                    if (r.responseFilled === true || (r.requestCalculatedCpm == null && r.requestAdUnitCpm == null)) start = i + 1;
                  }
                  return history.slice(start);
                }
                function nextAdUnit(ids, history) {
                  var tried = round(history).map(function (r) { return r.requestAdUnitKey; });
                  for (var k in ids) if (tried.indexOf(k) < 0) return {adUnit: k, calculatedCPM: ids[k] * 2, adUnitCPM: ids[k]};
                  return null;
                }
                function dynamicAdUnits(adType) { return {floorAdUnits: ["d-high", "d-null"], noFloorAdUnit: "d-none"}; }
                function floorForAdUnit(adUnit, history) { return adUnit == "d-null" ? null : 3.0; }
            """.trimIndent())
        }.path
    }

    /**
     * collector.history is a suspend call, so runBlocking waits for one ad type's rows.
     */
    private fun history(type: TTPAdType) = runBlocking { services.getService(TTPAdProvider::class.java)!!.collector.history(type) }

    @Test
    fun floorAdjustedWalksTheAlgorithmsUnitsReportingEachFailureOneStepLate() {
        val path = algorithm()
        val listener = InterstitialRecorder()
        val manager = services.getService(TTPAdsManager::class.java)!!.createInterstitialManager(listener)
        // The ids are tried in key order, fa-1 first, as the expected calls show.
        manager.setConfiguration(TTPInterMode.FloorAdjusted(path, JSONObject().put("fa-1", 5.0).put("fa-2", 1.0)))
        // fa-1 never fills, so the first round falls through to fa-2.
        AdsStandIn.noFillUnits.add("fa-1")
        manager.startCaching()
        Ads.waitFor { manager.isLoaded }
        assertEquals(listOf("request:fa-1", "failed:fa-1", "request:fa-2", "loaded:fa-2"), listener.calls.take(4))
        // The first failure is not final because fa-2 is still to come, and its calculated CPM is
        // 5.0 × 2 = 10.0; fa-2 then loads at 1.0 × 2 = 2.0.
        assertEquals(false, listener.failures[0].getBoolean("available"))
        assertEquals(10.0, listener.failures[0].getDouble("calculatedCpm"), 0.0)
        assertEquals(2.0, listener.lastLoaded!!.getDouble("calculatedCpm"), 0.0)

        // Now fa-2 fails too. The filled fa-2 row reset the round, so after show both units are
        // retried, both fail, and the algorithm returns null; the listener then hears "floor
        // adjusted exhausted", and the last failure comes with available true.
        AdsStandIn.noFillUnits.add("fa-2")
        manager.show()
        Ads.waitFor { listener.has("notReady:floor adjusted exhausted") }
        assertEquals(true, listener.failures.last().getBoolean("available"))
        val rows = history(TTPAdType.INTERSTITIALS)
        // Five rows: the two first-round requests, the two retries, and one row with no unit key.
        // Only fa-2's first request filled.
        assertEquals(listOf("fa-1", "fa-2", "fa-1", "fa-2", null), rows.map { it.requestAdUnitKey })
        assertEquals(listOf(false, true, false, false, false), rows.map { it.responseFilled })
    }

    @Test
    fun dynamicLoadsFloorAndNoFloorUnitsAndShowsTheHighestRevenue() {
        val path = algorithm()
        val listener = RewardedRecorder()
        val manager = services.getService(TTPAdsManager::class.java)!!.createRewardedVideoManager(listener)
        // Revenues are set in micros, 4_000_000 for d-high and 1_000_000 for d-none, and come out
        // in the debug line as 4.0 and 1.0; d-null has none set and shows 0.0.
        AdsStandIn.adValueMicros["d-high"] = 4_000_000
        AdsStandIn.adValueMicros["d-none"] = 1_000_000
        manager.setConfiguration(TTPRvMode.Dynamic(path))
        manager.startCaching()
        Ads.waitFor { listener.has("loaded:d-high") && listener.has("loaded:d-none") }
        // The map keeps each unit's last request; d-high carries floorForAdUnit's 3.0 as rusd, and
        // the no-floor unit d-none carries no rusd.
        val floors = AdsStandIn.requests.associate { it.adUnitId to it.googleExtrasBundle?.getString("rusd") }
        assertEquals("3.0", floors["d-high"])
        assertNull(floors["d-none"])
        // floorForAdUnit returns null for d-null, so its history row has no ad-unit CPM. Its load
        // event, which the test waits up to 6000 ms for, still reports adUnitCpm 0.0; a null there
        // would leave the key out and make getDouble throw.
        Ads.waitFor { history(TTPAdType.REWARDED_ADS).any { it.requestAdUnitKey == "d-null" } }
        val sentinel = history(TTPAdType.REWARDED_ADS).first { it.requestAdUnitKey == "d-null" }
        assertNull(sentinel.requestAdUnitCpm)
        Ads.waitFor(6000) { listener.has("loaded:d-null") }
        assertEquals(0.0, listener.lastLoaded!!.getDouble("adUnitCpm"), 0.0)

        manager.show(listener)
        Ads.waitFor { listener.has("closed") }
        // The debug line lists the floor units first, then the no-floor unit, not sorted by
        // revenue; the ILRD after shown is d-high's, the highest at 4.0.
        assertTrue(listener.calls.any { it.startsWith("debug:[d-high, d-null, d-none]:[4.0, 0.0, 1.0]") })
        assertTrue("ilrd:d-high" in listener.calls.drop(listener.calls.indexOf("shown")))
    }

    @Test
    fun dynamicCacheOnShowReportsTheRecachedAdReady() {
        // A popup manager that allows every show and asks for caching on show; it is handed in
        // before start, so the services find it when they start.
        val popup = object : PopupMgr {
            override fun onShow(sourceType: TTPsourceType?) {}
            override fun onShow(sourceType: TTPsourceType?, location: String?, adNetwork: String?) {}
            override fun onShowFailed(sourceType: TTPsourceType?) {}
            override fun onDidShow(sourceType: TTPsourceType?) {}
            override fun onClose(sourceType: TTPsourceType?) {}
            override fun shouldShow(sourceType: TTPsourceType?) = true
            override fun shouldShowStatus(sourceType: TTPsourceType?, location: String?) = "should show"
            override fun appOpenBackFromBackground() = false
            override fun cacheAdsOnShow() = true
        }
        Ads.start { it.addService(PopupMgr::class.java, popup) }.let { activity = it.first; services = it.second }
        val path = File(activity.filesDir, "none.js").apply {
            // No floor units, only the no-floor d-none, so the dynamic setup has exactly one unit.
            writeText("function dynamicAdUnits(adType) { return {floorAdUnits: [], noFloorAdUnit: 'd-none'}; }")
        }.path
        val listener = InterstitialRecorder()
        val manager = services.getService(TTPAdsManager::class.java)!!.createInterstitialManager(listener)
        manager.setConfiguration(TTPInterMode.Dynamic(path))
        manager.startCaching()
        Ads.waitFor { manager.isLoaded }
        manager.show()
        Ads.waitFor { listener.has("closed") && manager.isLoaded }
        // Two ready events: one for the first cache and one for the recache after the show.
        assertEquals(2, listener.calls.count { it.startsWith("ready:") })
    }

    @Test
    fun aMissingAlgorithmAbortsTheDynamicSetup() {
        // Called for Ads.start; the floor.js it writes is not the file configured below.
        algorithm()
        val listener = InterstitialRecorder()
        val manager = services.getService(TTPAdsManager::class.java)!!.createInterstitialManager(listener)
        ShadowLog.clear()
        manager.setConfiguration(TTPInterMode.Dynamic(File(activity.filesDir, "missing.js").path))
        // The abort shows up as this log line under the manager's tag, and the test waits for the
        // line instead of checking for it right away.
        Ads.waitFor { ShadowLog.getLogsForTag("TTPInterstitialManagerImpl").any { it.msg == "dynamic: no ad units returned, aborting setup" } }
        manager.startCaching()
        Ads.waitFor { true }
        assertFalse(manager.isLoaded)
        // After the aborted setup, startCaching sends no request, and no event reaches the
        // listener.
        assertEquals(emptyList<String>(), listener.calls)
    }
}
