/*
 * Covers the Firebase analytics agent and the AppsFlyer integration inside a started service map.
 * The tests follow the installation id to Unity and to the analytics event log, check consent
 * handling with and without host privacy settings, and tie AppsFlyer start-up to lifecycle
 * callbacks. The last test runs an interstitial show end to end to confirm that the AppsFlyer id
 * reaches the Mintegral revenue postback. Extra services are added through the lambda given to
 * Ads.start.
 */
package com.caltavia.ttplugins.analyticsagents.firebase

import androidx.preference.PreferenceManager
import com.appsflyer.AppsFlyerLib
import com.caltavia.ttplugins.adsmanager.Ads
import com.caltavia.ttplugins.adsmanager.InterstitialRecorder
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.enums.ConsentType
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.google.android.gms.tasks.Tasks
import com.google.firebase.analytics.FirebaseAnalytics
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AgentsTest {
    /**
     * A minimal host privacy service that keeps its listeners, so a test can fire a consent update
     * by hand; only PERSONALIZED counts as consent.
     */
    private class HostPrivacy : PrivacySettings {
        var type = ConsentType.PERSONALIZED
        val listeners = ArrayList<PrivacySettings.Listener>()
        override fun addListener(listener: PrivacySettings.Listener) { listeners.add(listener) }
        override fun addConsentFormListener(listener: PrivacySettings.ConsentFormListener) {}
        override fun getConsent() = type
        override fun getConsentStr() = type.name
        override fun gotConsent(consentType: ConsentType?) = consentType == ConsentType.PERSONALIZED
        override fun getPrivacyMap(): Map<String, Any> = mapOf("gotConsent" to gotConsent(type))
    }

    @Test
    fun installationIdIsStoredSentToUnityAndLoggedAndAFailureRecordsTheError() {
        val sent = ArrayList<String>()
        // Each Unity message is recorded as "method message", so the single expected send can be
        // compared as one string.
        val (activity, services) = Ads.start { it.addService(TTPUnityMessenger::class.java, TTPUnityMessenger { method, message -> sent.add("$method $message") }) }
        val agent = services.getService(Analytics::class.java) as FirebaseAgent
        // The installation id arrives asynchronously, hence the longer 10 s wait.
        Ads.waitFor(10_000) { agent.installationId != null }
        assertEquals(listOf("OnReceivedInstallationId " + JSONObject().put("installationId", agent.installationId)), sent)
        val logged = FirebaseAnalytics.getInstance(activity).events.last { it.first == "firebaseInstallation" }
        assertEquals(agent.installationId, logged.second.getString("installationId"))

        ShadowLog.clear()
        // A failed task given directly to a new listener records an error code with the error
        // center and sends nothing more to Unity, so sent still has one entry.
        InstallationIdListener(agent).onComplete(Tasks.forException(IllegalStateException("offline")))
        assertTrue(ShadowLog.getLogsForTag("TTPErrorCenter").any { it.msg == "recordErrorCode: Firebase_Error_Installation_Id" })
        assertEquals(1, sent.size)
    }

    @Test
    fun consentIsAppliedAtSetupOrOnEachUpdateOfTheHostsPrivacySettings() {
        val (activity, _) = Ads.start()
        val analytics = FirebaseAnalytics.getInstance(activity)
        // Without a PrivacySettings service, the agent grants ad storage during setup.
        assertEquals(FirebaseAnalytics.ConsentStatus.GRANTED, analytics.consent[FirebaseAnalytics.ConsentType.AD_STORAGE])

        val privacy = HostPrivacy().apply { type = ConsentType.NON_PERSONALIZED }
        // Clearing the map means the next checks see only what the second start sets.
        analytics.consent.clear()
        val (withPrivacy, services) = Ads.start { it.addService(PrivacySettings::class.java, privacy) }
        assertTrue((services.getService(Analytics::class.java) as FirebaseAgent).setupComplete)
        // With host privacy present, setup only turns on advertiser consent mode in the default
        // preferences and leaves Firebase consent unset until an update arrives.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(withPrivacy).getInt("IABTCF_EnableAdvertiserConsentMode", 0))
        assertNull(analytics.consent[FirebaseAnalytics.ConsentType.AD_STORAGE])
        // Exactly one ConsentUpdateListener is registered; firing it turns NON_PERSONALIZED into
        // DENIED ad storage.
        privacy.listeners.filterIsInstance<ConsentUpdateListener>().single().onConsentUpdate()
        assertEquals(FirebaseAnalytics.ConsentStatus.DENIED, analytics.consent[FirebaseAnalytics.ConsentType.AD_STORAGE])
    }

    @Test
    fun appsFlyerStartsOnResumeAndItsIdReachesTheMintegralPostback() {
        val (activity, services) = Ads.start(JSONObject().put("appsflyer", JSONObject().put("devKey", "dev-key")))
        val lifeCycle = services.getService(TTPAppLifeCycleMgr::class.java)!!
        // The AppsFlyerLib instance is shared, so start counts are measured against this baseline.
        val starts = AppsFlyerLib.getInstance().startCount
        lifeCycle.onResume()
        lifeCycle.onPause()
        lifeCycle.onResume()
        // A resume that follows only a pause does not start AppsFlyer again: resume, pause, resume
        // adds one start.
        assertEquals(starts + 1, AppsFlyerLib.getInstance().startCount)
        lifeCycle.onStop()
        lifeCycle.onResume()
        // A resume after stop does start it again, giving two starts in total.
        assertEquals(starts + 2, AppsFlyerLib.getInstance().startCount)
        val appsFlyer = services.getService(AppsFlyer::class.java)!!
        // In this setup isAdjustIncluded is false.
        assertFalse(appsFlyer.isAdjustIncluded)

        val listener = InterstitialRecorder()
        val interstitials = services.getService(TTPAdsManager::class.java)!!.createInterstitialManager(listener)
        interstitials.setConfiguration(TTPInterMode.SingleCaching("inter-af"))
        interstitials.startCaching()
        Ads.waitFor { interstitials.isLoaded }
        interstitials.show()
        Ads.waitFor { listener.calls.contains("closed") }
        // The postback recorded during the show names AppsFlyer as the platform and carries its
        // UID, which is the same as the service's appsflyerId.
        val postback = MBridgeRevenueManager.tracked.last()
        assertEquals("AppsFlyer", postback.attributionPlatform)
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(activity), postback.attributionPlatformId)
        assertEquals(appsFlyer.appsflyerId, postback.attributionPlatformId)
    }
}
