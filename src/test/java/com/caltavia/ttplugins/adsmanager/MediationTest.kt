/*
 * Checks how the mediation provider starts the mobile ads library. It reads the application id
 * from the manifest meta-data, runs callbacks registered on the provider, holds back request
 * configuration until initialisation completes and fails when the id is missing. MobileAds keeps
 * global state, so tests reset it before building their own provider. The debug overlay is
 * detected by walking the activity's view tree.
 */
package com.caltavia.ttplugins.adsmanager

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.common.AgeRestrictedTreatment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class MediationTest {
    /**
     * Depth-first search of the view tree that returns the first Button whose text matches
     * exactly, or null if there is none.
     */
    private fun findButton(view: View, text: String): Button? = when (view) {
        is Button -> view.takeIf { it.text == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun startInitializesMediationWithTheManifestAppIdThenRunsRegisteredCallbacks() {
        // The admobDebugger flag under additionalConfig makes the provider add an Admob Debug
        // button to the activity.
        val (activity, services) = Ads.start(JSONObject().put("additionalConfig", JSONObject().put("admobDebugger", true)))
        val provider = services.getService(TTPAdProvider::class.java)!!
        assertEquals("ca-app-pub-3940256099942544~3347511713", MobileAds.applicationId)
        var ran = false
        // A callback registered after start has already completed runs at once, so ran is true
        // without any waiting.
        provider.register { ran = true }
        assertTrue(ran)
        Ads.waitFor { findButton(activity.window.decorView, "Admob Debug") != null }
        // A lifecycle pause removes the debug button from the decor view again.
        services.getService(TTPAppLifeCycleMgr::class.java)!!.onPause()
        assertEquals(null, findButton(activity.window.decorView, "Admob Debug"))
    }

    @Test
    fun requestConfigurationIsDeferredUntilInitCompletes() {
        val (_, services) = Ads.start()
        // Resetting clears the initialisation that Ads.start performed, so this provider starts
        // from an uninitialised library.
        MobileAds.reset()
        val mediation = TTPMediationProviderImpl(services)
        mediation.setMobileAsConfig(false, true, listOf("device-1"))
        // Before initialisation the call has not touched the global request configuration yet.
        assertEquals(AgeRestrictedTreatment.UNSPECIFIED, MobileAds.requestConfiguration.ageRestrictedTreatment)
        var initiated = false
        mediation.initializeMediation { initiated = it }
        Ads.waitFor { initiated }
        // Once the init callback reports true, the stored settings are applied: CHILD treatment
        // and the given test device id.
        assertEquals(AgeRestrictedTreatment.CHILD, MobileAds.requestConfiguration.ageRestrictedTreatment)
        assertEquals(listOf("device-1"), MobileAds.requestConfiguration.testDeviceIds)
        // After initialisation the call takes effect at once: with both flags false the treatment
        // returns to UNSPECIFIED.
        mediation.setMobileAsConfig(false, false, null)
        assertEquals(AgeRestrictedTreatment.UNSPECIFIED, MobileAds.requestConfiguration.ageRestrictedTreatment)
    }

    @Test
    fun missingAppIdFailsFast() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Removing the APPLICATION_ID meta-data from Robolectric's package info gives a manifest
        // without the id.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData.remove("com.google.android.gms.ads.APPLICATION_ID")
        val failure = AtomicReference<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The failure never reaches this call stack, so it is caught through the default uncaught
        // exception handler, which finally restores for later tests.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> failure.set(e) }
        try {
            MobileAds.reset()
            val services = TTPServiceManager(activity, JSONObject()).serviceMap
            var initiated = false
            TTPMediationProviderImpl(services).initializeMediation { initiated = it }
            Ads.waitFor { failure.get() != null }
            assertTrue(failure.get() is IllegalStateException)
            // Draining the main looper lets any queued callback run, which shows that the init
            // callback never reports true and the library stays uninitialised.
            ShadowLooper.idleMainLooper()
            assertFalse(initiated)
            assertFalse(MobileAds.isInitialized())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
