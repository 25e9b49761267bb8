/*
 * Loads and shows interstitial ads in whichever mode setConfiguration selects. Single, waterfall
 * and floor-adjusted modes load one ad at a time into a queue, and preload mode puts one
 * self-preloading ad there. Dynamic mode hands loading, readiness and showing to a composite ad
 * that is built after an async fetch of ad units. setConfiguration should run before startCaching,
 * since the mode decides what gets built. A failed load retries with exponential backoff on a
 * Timer, and a dismiss, or a show on an allowed network, starts the next load.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic.TTPDynamicInterstitialAdImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic.TTPInterstitialAdRequester
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.min
import kotlin.math.pow

class TTPInterstitialManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val interstitialAdsListener: TTPInterstitialAdListener,
    private val adRequester: TTPInterstitialAdRequester = TTPInterstitialAdRequester.DEFAULT
) : TTPInterstitialManager {
    /**
     * Ads are shown from the head of this FIFO queue. startCaching returns early while the queue
     * holds anything, so a new ad is only added after show has removed the previous one.
     */
    private var interstitialQueue = ConcurrentLinkedQueue<TTPAdmobInterstitialBase>()
    private var interMode: TTPInterMode = TTPInterMode.Disabled
    private var showingInterstitialAd: TTPAdmobInterstitialBase? = null
    private var isCachingInProgress = false
    /**
     * Counts consecutive failed load rounds for the backoff delay. It goes back to 0 after a
     * successful load or when the mode is disabled.
     */
    private var cachingRetryAttempt = 0
    private var cachingTimer: Timer? = null
    private var popupMgr: PopupMgr? = null
    private var coordinator: TTPFloorAdjustedCoordinator? = null
    private var collector: TTPAdHistoryCollector? = null
    private var dynamicInterstitialAd: TTPDynamicInterstitialAdImpl? = null
    @Volatile
    private var pendingDynamicCaching = false
    /**
     * Set only on the non-preload path of startCaching and never cleared. Until it is set,
     * cacheNextAd does nothing.
     */
    private var readyToCache = false
    /** Bumped on every setConfiguration call so an in-flight async dynamic
     *  fetch can detect that it lost the race and abort. */
    private var dynamicSetupToken = 0

    init {
        popupMgr = serviceMap.getService(PopupMgr::class.java)
    }

    override fun setConfiguration(mode: TTPInterMode) {
        // Bumped even when the mode is unchanged, so any dynamic fetch still in flight is dropped.
        // For example, a fetch starts at token 3, another call moves it to 4, and that fetch's
        // callback sees the mismatch and returns.
        dynamicSetupToken++

        when {
            // Once preload mode is set, only Disabled can replace it. Any other requested mode is
            // ignored, and the earlier key and ad count stay in use.
            interMode is TTPInterMode.PreloadCaching && mode !is TTPInterMode.Disabled -> {
                val interMode = interMode as TTPInterMode.PreloadCaching
                Log.d(TAG, "configuration was changed from preloading to something else, NOT SUPPORTED will use the previous preload configuration with key = ${interMode.key} and num of ads = ${interMode.numOfAds}")
            }
            else -> {
                interMode = mode
            }
        }

        // Set up floor-adjusted coordinator if applicable
        if (mode is TTPInterMode.FloorAdjusted) {
            val config = TTPFloorAdjustedConfiguration(
                algorithmPath = mode.algorithmPath,
                adUnitIds = mode.adUnitIds,
                adType = TTPAdType.INTERSTITIALS
            )
            // An existing coordinator is reconfigured rather than replaced, so its state carries
            // over. The collector is only taken from the provider when a new coordinator is
            // created.
            val existingCoordinator = coordinator
            if (existingCoordinator != null) {
                existingCoordinator.updateConfig(config)
                Log.d(TAG, "floorAdjusted: updated iterator config, adUnits count=${mode.adUnitIds.length()}")
            } else {
                val adProvider = serviceMap.getService(TTPAdProvider::class.java)
                collector = adProvider.collector
                coordinator = adProvider.makeIterator(config)
                Log.d(TAG, "floorAdjusted: created iterator, adUnits count=${mode.adUnitIds.length()}")
            }
        } else {
            // The collector is not cleared here. cacheNextAd only dereferences both values in
            // FloorAdjusted mode, when this block has just set them.
            coordinator = null
        }

        // Handle Dynamic mode: fetch ad units asynchronously and assemble
        // the composite ad. The composite itself is created once the fetch
        // completes, then optionally kicked off immediately if
        // `startCaching` arrived during the fetch window.
        val currentMode = interMode
        if (currentMode is TTPInterMode.Dynamic) {
            setupDynamicMode(currentMode)
        } else {
            dynamicInterstitialAd?.disable()
            dynamicInterstitialAd = null
            pendingDynamicCaching = false
        }

        // Disabling cancels any pending retry and disables every queued ad and the ad being shown.
        // A load still running in cacheNextAd is dropped later, when its callback sees the
        // Disabled mode.
        if(isDisabled()) {
            Log.d(TAG, "disable: ")
            cancelCachingTimer()
            isCachingInProgress = false
            interstitialQueue.forEach { it.disable() }
            interstitialQueue.clear()
            showingInterstitialAd?.disable()
            showingInterstitialAd = null
            cachingRetryAttempt = 0
        }
    }

    private fun setupDynamicMode(dynamicMode: TTPInterMode.Dynamic) {
        // Only one composite exists per dynamic session. Setting Dynamic again, even with another
        // algorithmPath, keeps it. If a fetch is still running, a second fetch is started, and the
        // older one fails the token check.
        if (dynamicInterstitialAd != null) {
            Log.d(TAG, "dynamic: already configured")
            return
        }
        // Captured before the fetch so its callback can tell whether setConfiguration ran in the
        // meantime.
        val tokenAtFetchStart = dynamicSetupToken

        val adProvider = serviceMap.getService(TTPAdProvider::class.java)
        adProvider.fetchDynamicAdUnits(TTPAdType.INTERSTITIALS, dynamicMode.algorithmPath) { adUnits ->
            if (adUnits == null || (adUnits.floorAdUnits.isEmpty() && adUnits.noFloorAdUnit == null)) {
                // No composite is built here. A later startCaching keeps setting
                // pendingDynamicCaching, and isLoaded stays false.
                Log.d(TAG, "dynamic: no ad units returned, aborting setup")
                return@fetchDynamicAdUnits
            }

            // Bail if the configuration changed while we were fetching.
            if (tokenAtFetchStart != dynamicSetupToken) {
                Log.d(TAG, "dynamic: configuration changed before ad units arrived, aborting setup")
                return@fetchDynamicAdUnits
            }

            // The ad unit IDs are left empty because the fetched units go to the composite
            // directly through adUnitConfig.
            val config = TTPFloorAdjustedConfiguration(
                algorithmPath = dynamicMode.algorithmPath,
                adUnitIds = JSONObject(),
                adType = TTPAdType.INTERSTITIALS
            )
            val sharedCoordinator = adProvider.makeDynamicCoordinator(config)
            if (sharedCoordinator == null) {
                Log.d(TAG, "dynamic: coordinator is null, aborting setup")
                return@fetchDynamicAdUnits
            }

            val composite = TTPDynamicInterstitialAdImpl(
                serviceMap = serviceMap,
                adUnitConfig = adUnits,
                coordinator = sharedCoordinator,
                collector = adProvider.collector,
                interstitialAdsListener = interstitialAdsListener,
                adRequester = adRequester
            )
            // From here on, startCaching, isLoaded, getShownInterstitial and show all go to this
            // composite.
            dynamicInterstitialAd = composite
            Log.d(TAG, "dynamic: composite created (floorUnits=${adUnits.floorAdUnits.size}, noFloor=${adUnits.noFloorAdUnit ?: "nil"})")

            // If startCaching was called while this setup was in flight,
            // kick off the load immediately. `isDisabled` is re-checked
            // in case disable() ran concurrently.
            if (pendingDynamicCaching && !isDisabled()) {
                pendingDynamicCaching = false
                composite.loadAd()
            }
        }
    }

    /**
     * In dynamic mode, loading is either handed to the composite or deferred until
     * setupDynamicMode builds it. In other modes, a load only begins when the queue is empty and
     * no round is running.
     */
    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        if (interMode is TTPInterMode.Dynamic) {
            val composite = dynamicInterstitialAd
            if (composite != null) {
                composite.loadAd()
            } else {
                // Composite still being constructed — defer until ready.
                Log.d(TAG, "startCaching: dynamic composite not ready yet, will start when configured")
                pendingDynamicCaching = true
            }
            return
        }
        if (interstitialQueue.isNotEmpty()) {
            Log.d(TAG, "cacheNextAd: queue full")
            return
        }

        if (isCachingInProgress) {
            Log.d(TAG, "cacheNextAd: caching already in progress")
            return
        }

        // Preload mode skips readyToCache, the in-progress flag and the retry backoff. Its ad
        // manages its own loading.
        when (interMode) {
            is TTPInterMode.PreloadCaching -> startPreloadingAds((interMode as TTPInterMode.PreloadCaching).numOfAds)
            else -> {
                readyToCache = true
                cacheNextAd()
            }
        }
    }

    private fun startPreloadingAds(preloadNumOfAds: Int) {
        // Re-cast into a local variable because the property is mutable and cannot be smart-cast.
        val interMode = interMode as TTPInterMode.PreloadCaching
        Log.d(TAG, "cacheAd:startPreloadingAds:: key = ${interMode.key} and preloadNumOfAds = $preloadNumOfAds")
        val preloadingInterstitialAd = TTPPreloadingInterstitialAdImpl(serviceMap, interMode.key, interstitialAdsListener)
        preloadingInterstitialAd.startPreloading(preloadNumOfAds)
        // Queued before it has loaded, so isLoaded reflects this ad's progress. Further
        // startCaching calls do nothing while it sits at the head.
        interstitialQueue.offer(preloadingInterstitialAd)
    }

    /**
     * Each round builds a fresh ad for the current mode on the Main dispatcher. The loadAd
     * callback queues the ad once it loads, and the Boolean that loadAd returns decides whether a
     * retry is scheduled.
     */
    private fun cacheNextAd() {
        Log.d(TAG, "cacheNextAd: ")
        if (!readyToCache) {
            Log.d(TAG, "cacheNextAd: not ready to cache yet")
            return
        }
        isCachingInProgress = true
        CoroutineScope(Dispatchers.Main).launch {
            val interstitialAd = when(interMode) {
                is TTPInterMode.Waterfall -> {
                    TTPWaterfallInterstitialAdImpl(serviceMap, ArrayList((interMode as TTPInterMode.Waterfall).waterfallArray), interstitialAdsListener)
                }
                is TTPInterMode.SingleCaching -> {
                    TTPInterstitialAdImpl(serviceMap, (interMode as TTPInterMode.SingleCaching).key, interstitialAdsListener)
                }
                is TTPInterMode.FloorAdjusted -> {
                    // Both values are non-null only after setConfiguration has received a
                    // FloorAdjusted mode.
                    TTPFloorAdjustedInterstitialAdImpl(serviceMap, collector!!, coordinator!!, interstitialAdsListener)
                }
                else -> {
                    Log.d(TAG, "interMode = $interMode, this scenario should never happen")
                    // A null ad makes success null below, which counts as a failure and schedules
                    // a retry.
                    null
                }
            }
            // The finally block clears the in-progress flag before the retry decision. Without it,
            // the retry's startCaching would return at the in-progress check.
            val success = try {
                interstitialAd?.loadAd {
                    // An ad that loads after the mode was disabled is dropped like the queued ones.
                    if (isDisabled()) interstitialAd.disable() else interstitialQueue.offer(interstitialAd)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "cacheNextAd: loadAd failed with exception", e)
                false
            } finally {
                isCachingInProgress = false
            }

            // Compared with true because success is nullable. A null ad, an exception or a false
            // result all lead to a retry.
            if (success == true) {
                Log.d(TAG, "startCaching: caching succeeded")
                cachingRetryAttempt = 0
            } else {
                Log.d(TAG, "startCaching: caching failed")
                cacheNextAdWithDelay()
            }
        }
    }

    private fun cacheNextAdWithDelay() {
        cachingRetryAttempt++
        val delay = 2.0.pow(min(5, cachingRetryAttempt).toDouble()).toLong()
        Log.d(TAG, "cacheNextAdWithDelay: retry=$cachingRetryAttempt, delay=${delay}s")
        cancelCachingTimer()
        // A fresh Timer is created per retry after the previous one is cancelled, so at most one
        // retry is ever scheduled. The TimerTask runs on the timer's own thread, so it hands the
        // retry to Main and then ends the timer's thread.
        cachingTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    CoroutineScope(Dispatchers.Main).launch {
                        // Checked again because the mode may have been disabled while the timer
                        // was waiting.
                        if (!isDisabled()) {
                            startCaching()
                        }
                    }
                    this@apply.cancel()
                }
            }, delay * 1000)
        }
    }

    private fun cancelCachingTimer() {
        cachingTimer?.apply {
            cancel()
            // purge removes the cancelled task from the timer's queue.
            purge()
        }
        cachingTimer = null
    }

    override fun isLoaded(): Boolean {
        if (interMode is TTPInterMode.Dynamic) {
            val composite = dynamicInterstitialAd
            return composite != null && composite.isLoaded()
        }
        // Only the head ad is checked. An empty queue counts as not loaded.
        return interstitialQueue.peek()?.isLoaded() ?: false
    }

    override fun getShownInterstitial(): TTPAd? {
        if (interMode is TTPInterMode.Dynamic) {
            return dynamicInterstitialAd?.getShownInterstitial()
        }
        return showingInterstitialAd
    }

    override fun show() {
        if (interMode is TTPInterMode.Dynamic) {
            val composite = dynamicInterstitialAd
            if (composite != null) {
                composite.show()
            } else {
                Log.d(TAG, "show: no dynamic interstitial to show")
            }
            return
        }
        // The ad is only peeked here. A load-type ad is polled before it is shown, while a
        // preload-type ad stays at the head and can be shown again. An ad of neither type is only
        // recorded as showing.
        val interstitialAd = interstitialQueue.peek()
        if (interstitialAd == null) {
            Log.d(TAG, "show: no Interstitial to show")
            return
        }

        // Nothing in this class clears this for a preload-type ad, because its show call passes no
        // dismiss callback.
        showingInterstitialAd = interstitialAd

        when(interstitialAd) {
            is TTPAdmobInterstitialLoad -> {
                interstitialQueue.poll()
                interstitialAd.show(object : ShowingCallback{
                    override fun onShow(adNetwork: String) {
                        // Loading may start as soon as the ad shows, but only when PopupMgr allows
                        // it and the network is on the list. Otherwise loading waits for the
                        // dismiss.
                        if (cacheAdsOnShow(adNetwork)) {
                            if (!isDisabled()) {
                                startCaching()
                            }
                        }
                    }

                    override fun onDismiss() {
                        handleDismissAd()
                    }
                })
            }
            is TTPAdmobInterstitialPreload -> {
                interstitialAd.show()
            }
        }
    }

    /**
     * If a load started on show is still running, the queue is empty but startCaching returns at
     * the in-progress check, so no second load begins.
     */
    private fun handleDismissAd() {
        showingInterstitialAd = null
        if (interstitialQueue.peek() == null && !isDisabled()) {
            startCaching()
        }
    }

    private fun isDisabled() = interMode is TTPInterMode.Disabled

    /**
     * Returns false when no PopupMgr service was found at construction.
     */
    private fun cacheAdsOnShow(adNetwork: String): Boolean {
        val popupMgr = popupMgr
        return popupMgr != null &&
                popupMgr.cacheAdsOnShow() &&
                isNetworkAllowedForCacheOnShow(adNetwork)
    }

    private fun isNetworkAllowedForCacheOnShow(adNetwork: String): Boolean {
        // The network name must match an entry exactly, including case.
        return ALLOWED_CACHE_NETWORKS.contains(adNetwork)
    }

    companion object {
        private const val TAG = "TTPInterstitialManagerImpl"
        private val ALLOWED_CACHE_NETWORKS = listOf(
            "admob",
            "admob-applovin",
            "admob-mintegral",
            "admob-facebook",
            "admob-unityads",
            "admob-vungle"
        )
    }
}
