/*
 * Holds the core's ad services and gates work on mediation start-up. At setup it asks the ads
 * manager's mediation provider to initialise. register either runs a callback at once, when
 * mediation is already up, or queues it until success posts the queue to the main looper. The
 * app-open provider and the history collector are made on first use, and the collector is shared
 * by the coordinators made here.
 */
package com.caltavia.ttplugins.core

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAlgorithm
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenProvider
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * The core's ad provider: starts the ads manager's mediation at setup, runs the callbacks given to
 * register once it is initiated, and serves the app-open provider and the floor-adjusted parts.
 */
class TTPAdProviderImpl(private val serviceMap: TTPServiceManager.ServiceMap) : TTPAdProvider {
    /**
     * Volatile so that isMediationInitiated sees the latest value from any thread; writes happen
     * under the pending lock.
     */
    @Volatile private var mediationInitiated = false
    private val pending = ArrayList<Runnable>()
    private val main = Handler(Looper.getMainLooper())
    private val appOpen by lazy { TTPAppOpenProviderImpl(serviceMap) }
    private val historyCollector by lazy {
        TTPAdHistoryCollector(
            serviceMap.getService(TTPAppInfo::class.java).activity,
            serviceMap.getService(TTPSessionMgr::class.java)
        )
    }

    init {
        // With no ads manager or no mediation provider, initialisation never starts and the flag
        // stays false.
        serviceMap.addSetupListener(TTPSetupListener { services ->
            services.getService(TTPAdsManager::class.java)?.mediationProvider?.initializeMediation { success ->
                Log.d(TAG, "mediation initiated: $success")
                // Taken under the same lock as register, so a callback registered concurrently is
                // either in this snapshot or sees the flag set, never lost. On failure the queue
                // is kept, not run, and posting happens after the lock is released.
                val callbacks = synchronized(pending) {
                    mediationInitiated = success
                    if (success) ArrayList(pending).also { pending.clear() } else emptyList()
                }
                callbacks.forEach { main.post(it) }
            }
        })
    }

    override fun isMediationInitiated(): Boolean = mediationInitiated

    override fun register(callback: Runnable) {
        // The check and the enqueue share one lock; a callback registered after success runs on
        // the caller's thread rather than being posted.
        val now = synchronized(pending) { mediationInitiated.also { if (!it) pending.add(callback) } }
        if (now) callback.run()
    }

    override fun getAppOpenProvider(): TTPAppOpenProvider = appOpen

    override fun getCollector(): TTPAdHistoryCollector = historyCollector

    override fun makeIterator(config: TTPFloorAdjustedConfiguration): TTPFloorAdjustedCoordinator =
        TTPFloorAdjustedCoordinator(config, historyCollector)

    override fun makeDynamicCoordinator(config: TTPFloorAdjustedConfiguration): TTPDynamicModeCoordinator? =
        if (TTPFloorAlgorithm(config.algorithmPath).exists()) TTPDynamicModeCoordinator(config, historyCollector) else null

    override fun fetchDynamicAdUnits(adType: TTPAdType, algorithmPath: String, callback: TTPAdProvider.DynamicAdUnitsCallback) {
        // The executor is one thread shared by all instances, so algorithm calls run one at a
        // time, off the main thread.
        worker.execute {
            // The type's name goes in as a quoted JSON string; a null result from the algorithm
            // leaves units null.
            val units = TTPFloorAlgorithm(algorithmPath).call("dynamicAdUnits", JSONObject.quote(adType.name))?.let {
                val json = JSONObject(it)
                val floors = json.optJSONArray("floorAdUnits")
                // A missing floorAdUnits gives an empty list, and a null or empty noFloorAdUnit
                // gives null: {"floorAdUnits":["a"]} yields [a] with no no-floor unit.
                TTPDynamicModeAdUnitConfiguration(
                    (0 until (floors?.length() ?: 0)).map { i -> floors!!.getString(i) },
                    json.optString("noFloorAdUnit").takeUnless { json.isNull("noFloorAdUnit") || it.isEmpty() }
                )
            }
            // The callback runs on the main thread, also when units is null.
            main.post { callback.onAdUnits(units) }
        }
    }

    companion object {
        private const val TAG = "TTPAdProviderImpl"
        private val worker = Executors.newSingleThreadExecutor()
    }
}
