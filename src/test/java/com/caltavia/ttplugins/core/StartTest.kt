/*
 * Checks TTPServiceManager start-up and session tracking. The first test loads psdk.json from
 * assets, adds a messenger and a setup listener to the service map before start, and confirms that
 * start hands that same map, with app info and configuration services, to the listener. The second
 * test moves Robolectric's clock between lifecycle calls to show when a resume counts as a new
 * session.
 */
package com.caltavia.ttplugins.core

import android.app.Activity
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPFileUtils
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun startReadsAssetsConfigurationAndCallsSetupListenersWithHandedInServices() {
        val config = TTPFileUtils().getConfiguration("psdk.json", TTPAppInfo(activity))
        val manager = TTPServiceManager(activity, config)
        val messenger = TTPUnityMessenger { _, _ -> }
        // A service added before start is still in the map that setup listeners receive.
        manager.serviceMap.addService(TTPUnityMessenger::class.java, messenger)
        var seen: TTPServiceManager.ServiceMap? = null
        manager.serviceMap.addSetupListener(TTPSetupListener { seen = it })

        manager.start()

        // The listener gets the map instance itself, not a copy.
        assertSame(manager.serviceMap, seen)
        assertSame(messenger, seen!!.getService(TTPUnityMessenger::class.java))
        assertSame(activity, seen!!.getService(TTPAppInfo::class.java)!!.activity)
        assertEquals("ca-app-pub-3940256099942544/9257395921",
            seen!!.getService(TTPConfiguration::class.java)!!.getConfiguration("openads").optString("appOpenAdMobKey"))
        // An unknown section gives an empty object instead of throwing.
        assertEquals(0, seen!!.getService(TTPConfiguration::class.java)!!.getConfiguration("missing").length())
    }

    @Test
    fun resumeStartsNewSessionFirstTimeAndAfterLongBackgroundOnly() {
        // Session and lifecycle services are available from the constructor, without calling
        // start.
        val services = TTPServiceManager(activity, JSONObject()).serviceMap
        val sessions = services.getService(TTPSessionMgr::class.java)!!
        val lifeCycle = services.getService(TTPAppLifeCycleMgr::class.java)!!
        val states = mutableListOf<TTPSessionMgr.SessionState?>()
        lifeCycle.register(object : com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener() {
            override fun onResume(sessionState: TTPSessionMgr.SessionState?) { states.add(sessionState) }
        })

        // The first resume starts session one and marks it as the first session.
        lifeCycle.onResume()
        assertTrue(sessions.isFirstSession)
        lifeCycle.onPause()
        // One minute in the background is under SESSION_TIMEOUT_MS, so the next resume reports
        // RESUME.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        lifeCycle.onResume()
        lifeCycle.onPause()
        // One millisecond past the timeout makes the next resume a NEW_SESSION, which raises
        // sessionNumber to 2.
        ShadowSystemClock.advanceBy(Duration.ofMillis(TTPSessionMgr.SESSION_TIMEOUT_MS + 1))
        lifeCycle.onResume()

        assertEquals(listOf(TTPSessionMgr.SessionState.NEW_SESSION, TTPSessionMgr.SessionState.RESUME,
            TTPSessionMgr.SessionState.NEW_SESSION), states)
        assertEquals(2, sessions.sessionNumber)
        assertFalse(sessions.isFirstSession)
    }
}
