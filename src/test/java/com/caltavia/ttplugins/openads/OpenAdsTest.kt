package com.caltavia.ttplugins.openads

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.caltavia.ttplugins.adsmanager.Ads
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.enums.ConsentType
import com.caltavia.ttplugins.core.interfaces.Billing
import com.caltavia.ttplugins.core.interfaces.OpenAds
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.google.android.libraries.ads.mobile.sdk.AdsStandIn
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OpenAdsTest {
    private val config = JSONObject().put("openads", JSONObject().put("appOpenAdMobKey", "open-key"))
    private lateinit var activity: Activity
    private lateinit var services: TTPServiceManager.ServiceMap
    private val lifeCycle get() = services.getService(TTPAppLifeCycleMgr::class.java)!!
    /**
     * Cast to the implementation so tests can run LoadingScreenTimeout on it and reach its private
     * loadTime.
     */
    private val openAds get() = services.getService(OpenAds::class.java) as TTPOpenAdsImpl

    private fun start(config: JSONObject = this.config, handIn: (TTPServiceManager.ServiceMap) -> Unit = {}) {
        Ads.start(config, handIn).let { activity = it.first; services = it.second }
        lifeCycle.onResume()
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun requests(key: String = "open-key") = AdsStandIn.requests.count { it.adUnitId == key }

    private fun newSession() {
        lifeCycle.onPause()
        // Moving the clock past SESSION_TIMEOUT_MS between pause and resume makes the resume start
        // a new session.
        ShadowSystemClock.advanceBy(Duration.ofMillis(TTPSessionMgr.SESSION_TIMEOUT_MS + 1))
        lifeCycle.onResume()
    }

    /**
     * Depth-first search of the view tree for the first ProgressBar; null when none is attached.
     */
    private fun loadingScreen(view: View = activity.window.decorView): View? = when (view) {
        is ProgressBar -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { loadingScreen(view.getChildAt(it)) }
        else -> null
    }

    private fun impressions() = FirebaseAnalytics.getInstance(activity).events.count { it.first == "uiInteraction" }

    private fun loaded() = services.getService(TTPAdProvider::class.java)!!.appOpenProvider.loaded()

    @Test
    fun firstSessionShowsNothingAndALaterSessionShowsTheCachedAd() {
        val unity = ArrayList<String>()
        val closed = ArrayList<String>()
        start { it.addService(TTPUnityMessenger::class.java, TTPUnityMessenger { method, params ->
            if (method.startsWith("OnOpenAds")) unity.add(method)
            if (method == "OnOpenAdsClosed") closed.add(params)
        }) }
        AdsStandIn.adValueMicros["open-key"] = 4_321
        Ads.waitFor { requests() == 1 }
        Ads.waitFor { loaded() }
        // The first session shows nothing but still closes, with empty params, releasing the game.
        assertEquals(listOf("OnOpenAdsClosed"), unity)

        newSession()
        Ads.waitFor { "OnOpenAdsClosed" in unity.drop(1) }
        assertEquals(listOf("OnOpenAdsClosed", "OnOpenAdsShown", "OnOpenAdsClosed"), unity.take(3))
        // The shown, paid ad's close carries its revenue; the first session's close carries none.
        assertEquals("{}", closed[0])
        // 4,321 micros per impression gives revenue 4321 / 1,000,000 = 0.004321.
        assertEquals(0.004321, JSONObject(closed[1]).getDouble("revenue"), 1e-9)
        // Showing the cached ad is followed by a second request for its replacement.
        Ads.waitFor { requests() == 2 && loaded() }
    }

    @Test
    fun aNewSessionWithNoKeyStillReleasesTheWaitingGame() {
        val unity = ArrayList<String>()
        // An empty config has no app-open key.
        start(JSONObject()) { it.addService(TTPUnityMessenger::class.java, TTPUnityMessenger { method, _ -> unity.add(method) }) }
        newSession()
        Ads.waitFor { true }
        // Each session, the first and the new one, still sends one OnOpenAdsClosed.
        assertEquals(listOf("OnOpenAdsClosed", "OnOpenAdsClosed"), unity.filter { it.startsWith("OnOpenAds") })
    }

    @Test
    fun aMissShowsTheLoadingScreenUntilTheAdLoadsAndShows() {
        // The first load gets no fill, so nothing is cached at the next session; clearing the set
        // lets the retry fill.
        start { AdsStandIn.noFillUnits.add("open-key") }
        Ads.waitFor { requests() == 1 }
        AdsStandIn.noFillUnits.clear()
        val before = impressions()

        newSession()
        // The retry is requested synchronously with the resume, and the loading screen covers the
        // wait.
        assertEquals(2, requests())
        assertNotNull(loadingScreen())
        Ads.waitFor { impressions() == before + 1 && loadingScreen() == null }
    }

    @Test
    fun theTimeoutClosesTheLoadingScreenAndALateAdWaitsForTheNextChance() {
        start { AdsStandIn.noFillUnits.add("open-key") }
        Ads.waitFor { requests() == 1 }
        AdsStandIn.noFillUnits.clear()
        lifeCycle.onPause()
        ShadowSystemClock.advanceBy(Duration.ofMillis(TTPSessionMgr.SESSION_TIMEOUT_MS + 1))
        lifeCycle.onResume()
        assertNotNull(loadingScreen())
        // Runs the timeout by hand; the loading screen must be gone at once.
        LoadingScreenTimeout(openAds).run()
        assertNull(loadingScreen())
        // The late ad still loads, with no third request, and stays loaded.
        Ads.waitFor { loaded() }
        assertEquals(2, requests())
    }

    @Test
    fun remoteDisableTheDisableKeyAndANoAdsPurchaseStopTheService() {
        val remoteListeners = ArrayList<RemoteConfig.Listener>()
        val billingListeners = ArrayList<TTPNoAdsItemPurchased>()
        start {
            it.addService(RemoteConfig::class.java, object : RemoteConfig {
                override fun isEnabled() = true
                override fun addListener(listener: RemoteConfig.Listener) { remoteListeners.add(listener) }
            })
            it.addService(Billing::class.java, object : Billing {
                override fun registerNoAdsItemPurchasedListener(listener: TTPNoAdsItemPurchased) { billingListeners.add(listener) }
                override fun isNoAdsItemPurchased() = false
            })
        }
        Ads.waitFor { true }
        // With a RemoteConfig service present, nothing is requested before remote values arrive,
        // though a local key is set.
        assertEquals(0, requests())
        // disableAds true blocks requests even with a new key.
        remoteListeners.single().onRemoteConfigReady(JSONObject().put("appOpenAdMobKey", "remote-key").put("disableAds", true))
        Ads.waitFor { true }
        assertEquals(0, requests("remote-key"))
        remoteListeners.single().onRemoteConfigReady(JSONObject().put("appOpenAdMobKey", "disable"))
        Ads.waitFor { true }
        assertEquals(0, requests("disable"))
        // The key disable blocks requests too, yet is still stored as the cached key.
        assertTrue(services.getService(TTPLocalStorage::class.java)!!.getString("openAdsCachedKey") == "disable")

        remoteListeners.single().onRemoteConfigReady(JSONObject().put("appOpenAdMobKey", "remote-key"))
        Ads.waitFor { requests("remote-key") == 1 }
        Ads.waitFor { loaded() }
        // After a no-ads purchase a new session neither shows the loaded ad nor raises the loading
        // screen.
        billingListeners.single().noAdsPurchased(true)
        val before = impressions()
        newSession()
        Ads.waitFor { true }
        assertNull(loadingScreen())
        assertEquals(before, impressions())
    }

    @Test
    fun theCachedKeyAndConsentComeBackFromStorageAndAStaleAdIsReplaced() {
        val privacy = object : PrivacySettings {
            override fun addListener(listener: PrivacySettings.Listener) {}
            override fun addConsentFormListener(listener: PrivacySettings.ConsentFormListener) {}
            override fun getConsent() = ConsentType.UNKNOWN
            override fun getConsentStr() = "UNKNOWN"
            override fun gotConsent(consentType: ConsentType?) = true
            override fun getPrivacyMap(): Map<String, Any> = emptyMap()
        }
        start {
            val storage = it.getService(TTPLocalStorage::class.java)!!
            storage.setString("openAdsCachedKey", "cached-key")
            // Seeded in the hook, so startup finds them; the first request then uses cached-key
            // although the config names open-key.
            storage.setString("openAdsCachedConsent", "PERSONALIZED")
            it.addService(PrivacySettings::class.java, privacy)
        }
        Ads.waitFor { requests("cached-key") == 1 }
        Ads.waitFor { loaded() }

        TTPOpenAdsImpl::class.java.getDeclaredField("loadTime").apply { isAccessible = true }
            .setLong(openAds, System.currentTimeMillis() - 4 * 3_600_000L)
        val before = impressions()
        newSession()
        assertEquals(2, requests("cached-key"))
        assertNotNull(loadingScreen())
        Ads.waitFor { impressions() == before + 1 && loadingScreen() == null }
    }
}
