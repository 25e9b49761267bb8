/*
 * Wraps Google Mobile Ads SDK startup as a mediation provider and can place a faint debug button
 * that opens the ad inspector. The constructor reads app info, the "additionalConfig" JSON and the
 * lifecycle manager from the service map. initializeMediation runs once, registers resume and
 * pause handlers for the debug button, and then starts the SDK on an IO coroutine with the app ID
 * read from manifest meta-data. setMobileAsConfig applies a request configuration at once if the
 * SDK is ready. Otherwise it parks the configuration in pendingRequestConfiguration, which
 * initialization passes into its config and applies again when adapters finish.
 */
package com.caltavia.ttplugins.adsmanager

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener
import com.caltavia.ttplugins.core.stopwatch.Stopwatch
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.common.AdInspectorError
import com.google.android.libraries.ads.mobile.sdk.common.AgeRestrictedTreatment
import com.google.android.libraries.ads.mobile.sdk.common.OnAdInspectorClosedListener
import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * All three services are looked up once, during construction, so the service map must already hold
 * them.
 */
class TTPMediationProviderImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPMediationProvider {

    private val mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    private val additionalConfig: JSONObject =
        serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig")
    private val appLifeCycleMgr: TTPAppLifeCycleMgr =
        serviceMap.getService(TTPAppLifeCycleMgr::class.java)

    /**
     * getAndSet lets only the first caller through, even under concurrent calls; later calls
     * return without ever calling the listener.
     */
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)
    /**
     * Holds at most one configuration made before initialization; setMobileAsConfig writes it and
     * initialization reads and clears it.
     */
    private val pendingRequestConfiguration = AtomicReference<RequestConfiguration?>(null)

    override fun initializeMediation(listener: TTPMediationProvider.TTPMediationProviderListener) {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }
        TTPBreadCrumbs.writeBreadCrumb("mediationInit: AdMob")
        // Read only here, so the resume handler and the completion callback both use the value
        // from the first initialization.
        shouldShowDebugger = additionalConfig.optBoolean("admobDebugger", false)
        appLifeCycleMgr.register(object :
            TTPAppLifeCycleMgr.Listener, AppLifeCycleOptionalListener() {
            // Each resume replaces any pending timer with one that fires after 3000 ms on the
            // Timer's own thread. It adds the button only if the SDK reports initialized;
            // otherwise the completion callback adds it.
            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                if (shouldShowDebugger) {
                    debugButtonTimer?.cancel()
                    debugButtonTimer = Timer()
                    debugButtonTimer?.schedule(object : TimerTask() {
                        override fun run() {
                            if (MobileAds.isInitialized()) {
                                addDebugButton()
                            }
                        }
                    }, 3000)
                }
            }

            // Cancels any pending timer so it cannot add a button while paused, and removes the
            // current one so the next resume can add a fresh button.
            override fun onPaused() {
                debugButtonTimer?.cancel()
                debugButtonTimer = null
                if (admobDebuggerButton != null) {
                    // The button's full-screen layout goes with it.
                    val layout = admobDebuggerButton!!.parent as ViewGroup
                    (layout.parent as ViewGroup).removeView(layout)
                    admobDebuggerButton = null
                }
            }
        })
        // The breadcrumb after this block is written as soon as the coroutine is launched, before
        // the SDK has finished.
        CoroutineScope(Dispatchers.IO).launch {
            Stopwatch.stopwatchInstance.start("MediationInit")
            // A null activity throws inside the coroutine, and then onInit is never called.
            val context = mAppInfo.activity!!
            // A missing app ID also throws here, so no initialization happens and the listener
            // gets no callback.
            val admobAppId = resolveAdMobAppId(context)
            val initializationConfig = InitializationConfig.Builder(admobAppId).apply {
                // A configuration stored by setMobileAsConfig before this point goes into the
                // initialization config.
                pendingRequestConfiguration.get()?.let { setRequestConfiguration(it) }
            }.build()
            MobileAds.initialize(
                context,
                initializationConfig,
                object : OnAdapterInitializationCompleteListener {
                    override fun onAdapterInitializationComplete(initializationStatus: InitializationStatus) {
                        // Taking and clearing in one step applies a configuration stored between
                        // building the config and completion, and applies it only once.
                        pendingRequestConfiguration.getAndSet(null)?.let {
                            MobileAds.setRequestConfiguration(it)
                        }
                        val description = StringBuilder()
                        Log.d(TAG, "initAdmob: AdMob initialization complete")
                        // Each adapter gives one line, such as "Adapter:X, status: Ready state:
                        // READY latency : 12"; adapters with a null status are skipped.
                        for (adapterClass in initializationStatus.adapterStatusMap.keys) {
                            val status = initializationStatus.adapterStatusMap[adapterClass]
                            if (status != null) {
                                description.append("Adapter:")
                                    .append(adapterClass)
                                    .append(", status: ")
                                    .append(status.description)
                                    .append(" state: ")
                                    .append(status.initializationState.toString())
                                    .append(" latency : ")
                                    .append(status.latency)
                                    .append('\n')
                            }
                        }
                        Log.d(TAG, "initAdmob: AdMob initialization complete. Adapter Statuses: $description")
                        // Needed because the resume timer may have fired before the SDK reported
                        // initialized and so skipped the button.
                        if (shouldShowDebugger) {
                            addDebugButton()
                        }

                        Stopwatch.stopwatchInstance.stop("MediationInit")
                        // Only the success path exists, so onInit is only ever called with true.
                        listener.onInit(true)
                    }
                },
            )
        }
        TTPBreadCrumbs.writeBreadCrumb("mediationInitFinished: AdMob")
    }

    private var debugButtonTimer: Timer? = null
    private var admobDebuggerButton: Button? = null
    private var shouldShowDebugger = false

    /**
     * The package's meta-data must hold a non-empty value under ADMOB_APP_ID_META_DATA_KEY;
     * otherwise check throws IllegalStateException with the message below.
     */
    private fun resolveAdMobAppId(context: Context): String {
        val applicationInfo =
            try {
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA,
                )
            } catch (e: PackageManager.NameNotFoundException) {
                // An unknown package falls through to the same check failure as a missing key.
                null
            }
        val adMobAppId = applicationInfo?.metaData?.getString(ADMOB_APP_ID_META_DATA_KEY, null)
        check(adMobAppId != null && adMobAppId.isNotEmpty()) {
            "Missing $ADMOB_APP_ID_META_DATA_KEY meta-data in AndroidManifest.xml - the AdMob app ID is required to initialize the Google Mobile Ads SDK"
        }
        return adMobAppId
    }

    /**
     * Test device IDs are set only when the list is non-null; a null list leaves the builder's
     * default.
     */
    override fun setMobileAsConfig(
        tagForChildDirectedTreatment: Boolean,
        isUA: Boolean,
        testDevices: List<String>?,
    ) {
        // Either flag marks requests as child-directed
        val ageRestrictedTreatment =
            if (tagForChildDirectedTreatment || isUA) {
                AgeRestrictedTreatment.CHILD
            } else {
                AgeRestrictedTreatment.UNSPECIFIED
            }
        val requestConfig =
            RequestConfiguration.Builder()
                .setAgeRestrictedTreatment(ageRestrictedTreatment)
                .apply {
                    testDevices?.let {
                        setTestDeviceIds(it)
                    }
                }.build()
        // Before initialization, the newest call replaces any earlier pending configuration, so
        // the last one wins.
        if (MobileAds.isInitialized()) {
            MobileAds.setRequestConfiguration(requestConfig)
        } else {
            Log.d(TAG, "setMobileAsConfig: MobileAds not initialized yet, deferring request configuration")
            pendingRequestConfiguration.set(requestConfig)
        }
    }

    private fun addDebugButton() {
        // Quick check off the UI thread, so nothing is posted when a button already exists.
        if (admobDebuggerButton != null) return

        val activity: Activity = mAppInfo.activity
        activity.runOnUiThread {
            // Checked again on the UI thread, where the button is assigned, so two callers that
            // both passed the check above add only one button.
            if (admobDebuggerButton != null) return@runOnUiThread
            // The button is half the screen wide and an eighth as tall, with a top margin of one
            // eighth. For example, 1080x1920 gives 540x240 at 240 px from the top, at the layout's
            // left edge.
            val metrics = DisplayMetrics()
            val wm: WindowManager = activity.windowManager
            wm.defaultDisplay.getMetrics(metrics)
            val height = metrics.heightPixels
            val width: Int = metrics.widthPixels
            val root: ViewGroup = activity.window.decorView.findViewById(android.R.id.content)
            val layout = RelativeLayout(activity)
            var params: ViewGroup.LayoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            layout.layoutParams = (params)

            params = RelativeLayout.LayoutParams(width / 2, height / 8)
            val logoParams = params as RelativeLayout.LayoutParams
            logoParams.setMargins(0, height / 8, 0, 0)

            admobDebuggerButton = Button(activity)
            admobDebuggerButton!!.text = "Admob Debug"
            admobDebuggerButton!!.layoutParams = (logoParams)
            // At 0.2 alpha the button stays mostly see-through over the app's content.
            admobDebuggerButton!!.alpha = 0.2f
            admobDebuggerButton!!.setOnClickListener {
                Log.v(TAG, "Admob debug button clicked")
                // Only an inspector error is acted on, and it is just logged.
                MobileAds.openAdInspector(object : OnAdInspectorClosedListener {
                    override fun onAdInspectorClosed(error: AdInspectorError?) {
                        if (error != null) { // Inspector had an error.
                            Log.w(TAG, "Error starting Admob debugger $error")
                        }
                    }
                })
            }
            // The full-screen layout sits on top of the content view and positions the button;
            // onPaused later removes this same layout through the button's parent.
            root.addView(layout)
            layout.addView(admobDebuggerButton)
        }
    }

    companion object {
        private const val TAG = "TTPMediationProviderImpl"
        /**
         * Manifest meta-data key that resolveAdMobAppId reads the app ID from.
         */
        private const val ADMOB_APP_ID_META_DATA_KEY = "com.google.android.gms.ads.APPLICATION_ID"
    }
}
