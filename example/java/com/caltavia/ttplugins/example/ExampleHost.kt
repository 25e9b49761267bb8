/*
 * Drives the whole suite once in a Robolectric activity, as a host game would. It builds the
 * service manager from psdk.json, adds a printing Unity messenger, starts the manager and forwards
 * lifecycle calls by hand. Each asynchronous step is awaited with idleUntil. The run covers
 * mediation start-up, an interstitial in floor-adjusted mode, caching of the app-open ad, and a
 * new session whose resume should leave an Impression event in the Firebase events file.
 */
package com.caltavia.ttplugins.example

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler
import com.caltavia.ttplugins.core.common.TTPFileUtils
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.google.android.libraries.ads.mobile.sdk.AdsStandIn
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.io.File
import java.lang.reflect.Proxy

/** The host game's part, played under Robolectric: start the suite, forward the lifecycle, print. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val manager = TTPServiceManager(activity, TTPFileUtils().getConfiguration("psdk.json", TTPAppInfo(activity)))
        // As a Unity game: the open-ads messages are printed.
        manager.serviceMap.addService(TTPUnityMessenger::class.java, TTPUnityMessenger { method, params ->
            if (method.startsWith("OnOpenAds")) println("unity: $method $params")
        })
        // The messenger is added to the service map before start(), so it is already in the map
        // when the manager starts its services.
        manager.start()
        val services = manager.serviceMap
        val lifeCycle = services.getService(TTPAppLifeCycleMgr::class.java)!!
        lifeCycle.register(object : AppLifeCycleOptionalListener() {
            override fun onResume(sessionState: TTPSessionMgr.SessionState?) {
                println("resume: $sessionState, session ${services.getService(TTPSessionMgr::class.java)!!.sessionNumber}")
            }
        })
        // Resume, pause and resume again with no clock advance between them, so this pause stays
        // within the session timeout, unlike the one at the end of the run.
        lifeCycle.onResume()
        lifeCycle.onPause()
        lifeCycle.onResume()
        // Mediation starts from a setup listener and reports back asynchronously, so the ads
        // managers are used only after this wait.
        idleUntil { services.getService(TTPAdProvider::class.java)!!.isMediationInitiated }
        println("mediation initiated")

        // An interstitial through the floor algorithm that ships with the example.
        val interstitials = services.getService(TTPAdsManager::class.java)!!.createInterstitialManager(printingListener())
        interstitials.setConfiguration(TTPInterMode.FloorAdjusted(File("example/floor_algorithm.js").absolutePath,
            JSONObject().put("ca-app-pub-3940256099942544/1033173712", 2.0)))
        // Ad values are in micros: 1_200_000 is 1.2 and 4_321 is 0.004321 in currency units.
        AdsStandIn.adValueMicros["ca-app-pub-3940256099942544/1033173712"] = 1_200_000
        AdsStandIn.adValueMicros["ca-app-pub-3940256099942544/9257395921"] = 4_321
        interstitials.startCaching()
        idleUntil { interstitials.isLoaded }
        // After show, the first wait sees the shown ad leave the cache and the second sees a new
        // one cached.
        interstitials.show()
        idleUntil { !interstitials.isLoaded }
        idleUntil { interstitials.isLoaded }

        // The app-open ad: cached once online, shown on the next session's resume.
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleUntil { services.getService(TTPAdProvider::class.java)!!.appOpenProvider.loaded() }
        println("app-open ad cached")
        lifeCycle.onPause()
        // Robolectric's clock moves one millisecond past SESSION_TIMEOUT_MS while paused, so the
        // gap exceeds the timeout whether it is compared with > or >=.
        ShadowSystemClock.advanceBy(Duration.ofMillis(TTPSessionMgr.SESSION_TIMEOUT_MS + 1))
        lifeCycle.onResume()
        val events = TTPEventsFileHandler.getInstance()
        // The events file is read back by agent and event name, and the run waits for an
        // Impression entry under Firebase's uiInteraction.
        idleUntil { events.getEventsFromLogFile("Firebase", "uiInteraction").contains("Impression") }
        println("events file: " + events.getEventsFromLogFile("Firebase", "uiInteraction"))
    }

    /**
     * Polls the condition, idling the main looper so that posted tasks run and sleeping 10 ms so
     * that worker threads progress. After about 10 seconds it returns without failing, and the run
     * goes on.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Prints each listener call, by name and arguments. */
    private fun printingListener(): TTPInterstitialAdListener =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TTPInterstitialAdListener::class.java)) { _, method, args ->
            println("interstitial: ${method.name}(${args?.joinToString { if (it is TTPAd) it.adNetwork else it.toString() } ?: ""})")
            null
        } as TTPInterstitialAdListener
}
