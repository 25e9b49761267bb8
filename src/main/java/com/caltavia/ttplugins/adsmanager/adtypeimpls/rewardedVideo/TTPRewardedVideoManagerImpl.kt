/*
 * Picks a rewarded-video loading strategy from the current TTPRvMode and keeps ads ready to show
 * under that strategy. setConfiguration stores the mode, creates or drops the floor-adjusted
 * coordinator and the dynamic composite, and tears everything down when the mode is Disabled.
 * startCaching then either asks the dynamic composite to load or fills the wrapper queue, and
 * failed loads are retried on an exponential backoff timer. show takes the head of the queue, or
 * hands off to the composite, and the show and dismiss callbacks start the next caching round. The
 * queue, the caching flags and the retry counter are shared by Main-dispatched coroutines and the
 * Timer callback.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic.TTPDynamicRewardedAdImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic.TTPRewardedAdRequester
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class TTPRewardedVideoManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val rewardedAdsListener: TTPRewardedAdsListener,
    private val adRequester: TTPRewardedAdRequester = TTPRewardedAdRequester.DEFAULT
): TTPRewardedVideoManager {

    companion object {
        private const val TAG = "TTPRewardedVideoManagerImpl"

        /**
         * Networks for which the next ad is cached as soon as the current one starts showing,
         * instead of waiting for its dismissal.
         */
        private val ALLOWED_CACHE_NETWORKS = listOf(
            "admob",
            "admob-applovin",
            "admob-mintegral",
            "admob-facebook",
            "admob-unityads",
            "admob-vungle"
        )
    }

    /**
     * startCaching returns while this is non-empty, so show and isLoaded only ever look at the
     * head through peek.
     */
    private var rewardedAdQueue: ConcurrentLinkedQueue<TTPAdmobRvBase> = ConcurrentLinkedQueue()

    /**
     * Set before the load coroutine launches and cleared in its finally block, so overlapping
     * startCaching calls cannot start a second load.
     */
    private var isCachingInProgress = false
    /**
     * Only startCaching sets this, for non-preload modes, and nothing here resets it, so
     * cacheNextAd is a no-op until the first startCaching call.
     */
    private var readyToCache = false

    /**
     * Starting as Disabled means nothing is cached until setConfiguration supplies a real mode.
     */
    private var rvMode: TTPRvMode = TTPRvMode.Disabled("")
    private var coordinator: TTPFloorAdjustedCoordinator? = null
    private var collector: TTPAdHistoryCollector? = null
    private var dynamicRewardedAd: TTPDynamicRewardedAdImpl? = null
    @Volatile
    private var pendingDynamicCaching: Boolean = false

    private var cachingTimer: Timer? = null
    /**
     * Counts consecutive failed loads and sets the backoff exponent; it is reset to 0 on a
     * successful load and on disable.
     */
    private var cachingRetryAttempt = 0
    private var showingRewardedAd: TTPAdmobRvBase? = null
    // Incremented on every configuration change so stale dynamic setups can be discarded
    private var dynamicSetupToken: Int = 0

    /**
     * Once the stored mode is PreloadCaching, only Disabled can replace it and any other mode is
     * logged and ignored. The floor-adjusted branch below still tests the incoming mode, while the
     * dynamic branch tests the stored one.
     */
    override fun setConfiguration(mode: TTPRvMode) {
        // Bumping the token first makes any fetch still in flight from setupDynamicMode see a
        // mismatch and throw its result away.
        dynamicSetupToken += 1
        
        if (rvMode is TTPRvMode.PreloadCaching && mode !is TTPRvMode.Disabled) {
            val key = (rvMode as TTPRvMode.PreloadCaching).key
            Log.d(TAG, "configuration was changed from preloading to something else, NOT SUPPORTED will use the previous preload configuration with key = ${key} " +
                    "and num of ads = ${(rvMode as TTPRvMode.PreloadCaching).numOfAds}"
            )
        } else {
            rvMode = mode
        }

        if (mode is TTPRvMode.FloorAdjusted) {
            val floorConfig = TTPFloorAdjustedConfiguration(
                algorithmPath = mode.algorithmPath,
                adUnitIds = mode.adUnitIds,
                adType = TTPAdType.REWARDED_ADS
            )
            
            // An existing coordinator is kept and only given the new config; on first use both the
            // collector and the coordinator come from the ad provider.
            val existingCoordinator = coordinator
            if (existingCoordinator != null) {
                existingCoordinator.updateConfig(floorConfig)
                Log.d(TAG, "floorAdjusted: updated iterator config, adUnits count=${mode.adUnitIds.length()}")
            } else {
                collector = serviceMap.getService(TTPAdProvider::class.java).getCollector()
                coordinator = serviceMap.getService(TTPAdProvider::class.java).makeIterator(floorConfig)
                Log.d(TAG, "floorAdjusted: created iterator, adUnits count=${mode.adUnitIds.length()}")
            }
        } else {
            // Only the coordinator is cleared here; the collector stays from the last
            // floor-adjusted setup.
            coordinator = null
        }

        // Copied to a local val so the smart cast to Dynamic holds, because rvMode is a mutable
        // property.
        val dynamicRvMode = rvMode
        if (dynamicRvMode is TTPRvMode.Dynamic) {
            setupDynamicMode(dynamicRvMode)
        } else {
            dynamicRewardedAd?.disable()
            dynamicRewardedAd = null
            pendingDynamicCaching = false
        }

        // Teardown cancels any pending retry, disables and drops every queued wrapper and the one
        // on screen, and resets the retry counter so the next failure again waits 2 seconds.
        if (isDisabled()) {
            Log.d(TAG, "disable: ")
            cancelCachingTimer()
            isCachingInProgress = false
            for (adWrapper in rewardedAdQueue) {
                adWrapper.disable()
            }
            rewardedAdQueue.clear()
            showingRewardedAd?.disable()
            showingRewardedAd = null
            cachingRetryAttempt = 0
        }
    }

    /**
     * Returns at once if a composite already exists, so a Dynamic-to-Dynamic reconfiguration keeps
     * the old composite and its algorithm path. Otherwise it captures the current token, fetches
     * ad units asynchronously and builds the composite in the callback.
     */
    private fun setupDynamicMode(dynamicModeConfiguration: TTPRvMode.Dynamic) {
        if (dynamicRewardedAd != null) {
            Log.d(TAG, "dynamic: already configured")
            return
        }
        val setupToken = dynamicSetupToken
        val provider = serviceMap.getService(TTPAdProvider::class.java)
        provider.fetchDynamicAdUnits(
            TTPAdType.REWARDED_ADS,
            dynamicModeConfiguration.algorithmPath
        ) { definitionConfig ->
            if (definitionConfig == null ||
                (definitionConfig.floorAdUnits.isEmpty() && definitionConfig.noFloorAdUnit == null)
            ) {
                // Setup is abandoned when the provider returns nothing, or an empty floor list
                // with no no-floor unit.
                Log.d(TAG, "dynamic: no ad units returned, aborting setup")
                return@fetchDynamicAdUnits
            }
            if (setupToken != dynamicSetupToken) {
                Log.d(TAG, "dynamic: configuration changed before ad units arrived, aborting setup")
                return@fetchDynamicAdUnits
            }
            // adUnitIds is an empty JSONObject because the composite gets its units from
            // adUnitConfig instead.
            val floorConfig = TTPFloorAdjustedConfiguration(
                algorithmPath = dynamicModeConfiguration.algorithmPath,
                adUnitIds = JSONObject(),
                adType = TTPAdType.REWARDED_ADS
            )
            val dynamicCoordinator = provider.makeDynamicCoordinator(floorConfig)
            if (dynamicCoordinator == null) {
                Log.d(TAG, "dynamic: coordinator is null, aborting setup")
                return@fetchDynamicAdUnits
            }
            val composite = TTPDynamicRewardedAdImpl(
                serviceMap = serviceMap,
                adUnitConfig = definitionConfig,
                coordinator = dynamicCoordinator,
                collector = provider.getCollector(),
                rewardedAdsListener = rewardedAdsListener,
                adRequester = adRequester
            )
            dynamicRewardedAd = composite
            Log.d(
                TAG,
                "dynamic: composite created (floorUnits=${definitionConfig.floorAdUnits.size}, " +
                    "noFloor=${definitionConfig.noFloorAdUnit ?: "nil"})"
            )
            // A startCaching call made while the fetch was pending is replayed here, unless the
            // mode became Disabled in the meantime.
            if (pendingDynamicCaching && !isDisabled()) {
                pendingDynamicCaching = false
                composite.loadAd()
            }
        }
    }

    /**
     * In Dynamic mode the queue and backoff are bypassed entirely and the composite does its own
     * loading.
     */
    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        val dynamicRvMode = rvMode
        if (dynamicRvMode is TTPRvMode.Dynamic) {
            val composite = dynamicRewardedAd
            if (composite != null) {
                composite.loadAd()
            } else {
                Log.d(TAG, "startCaching: dynamic composite not ready yet, will start when configured")
                pendingDynamicCaching = true
            }
            return
        }
        if (rewardedAdQueue.isNotEmpty()) {
            Log.d(TAG, "cacheNextAd: queue full")
            return
        }
        if (isCachingInProgress) {
            Log.d(TAG, "cacheNextAd: caching already in progress")
            return
        }
        // The preloading wrapper is queued right away, before any ad has loaded, so the queue
        // guard above blocks later startCaching calls for as long as it stays queued.
        if (rvMode is TTPRvMode.PreloadCaching) {
            this.startPreloadingAds(numOfAdsToPreload = (rvMode as TTPRvMode.PreloadCaching).numOfAds)
        } else {
            readyToCache = true
            cacheNextAd()
        }
    }

    private fun startPreloadingAds(numOfAdsToPreload: Int) {
        Log.d(TAG, "cacheAd:startPreloadingAds:: key = ${(rvMode as TTPRvMode.PreloadCaching).key} and preloadNumOfAds = $numOfAdsToPreload")
        val adWrapper = TTPPreloadingRewardedAdImpl(
            serviceMap = serviceMap,
            key = (rvMode as TTPRvMode.PreloadCaching).key,
            rewardedAdsListener = rewardedAdsListener
        )
        adWrapper.startPreloading(numOfAdsToPreload)
        rewardedAdQueue.offer(adWrapper)
    }

    /**
     * Builds a wrapper for the current mode on Main and loads it. A true result resets the retry
     * counter; false, a null wrapper for an unexpected mode, or a thrown exception all lead to a
     * backoff retry.
     */
    private fun cacheNextAd() {
        Log.d(TAG, "cacheNextAd: ")
        if (!readyToCache) {
            Log.d(TAG, "cacheNextAd: not ready to cache yet")
            return
        }

        isCachingInProgress = true
        CoroutineScope(Dispatchers.Main).launch {
            val adWrapper = when {
                rvMode is TTPRvMode.Waterfall -> TTPWaterfallRewardedAdImpl(
                    serviceMap = serviceMap,
                    waterfall = ArrayList((rvMode as TTPRvMode.Waterfall).waterfallArray),
                    rewardedAdsListener = rewardedAdsListener
                )
                rvMode is TTPRvMode.FloorAdjusted -> TTPFloorAdjustedRewardedAdImpl(
                    serviceMap = serviceMap,
                    collector = collector!!,
                    coordinator = coordinator!!,
                    rewardedAdsListener = rewardedAdsListener
                )
                rvMode is TTPRvMode.SingleCaching -> TTPRewardedAdImpl(
                    serviceMap = serviceMap,
                    key = (rvMode as TTPRvMode.SingleCaching).key,
                    rewardedAdsListener = rewardedAdsListener
                )
                else -> null.also {
                    Log.d(TAG, "rvMode = $rvMode, this scenario should never happen")
                }
            }
            // The wrapper reaches the queue only through this callback, not through the returned
            // value.
            val isLoaded = try {
                adWrapper?.loadAd {
                    // An ad that loads after the mode was disabled is dropped like the queued ones.
                    if (isDisabled()) adWrapper.disable() else rewardedAdQueue.offer(adWrapper)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "cacheNextAd: loadAd failed with exception", t)
                false
            } finally {
                // The flag is cleared whether loadAd succeeds, fails or throws, so the retry's
                // startCaching is not blocked by it.
                isCachingInProgress = false
            }
            if (isLoaded == true) {
                Log.d(TAG, "startCaching: caching succeeded")
                cachingRetryAttempt = 0
            } else {
                Log.d(TAG, "startCaching: caching failed")
                cacheNextAdWithDelay()
            }
        }
    }

    /**
     * Delay example: attempt 1 waits 2 s, attempt 2 waits 4 s, up to attempt 5 at 32 s, and every
     * later attempt also waits 32 s.
     */
    private fun cacheNextAdWithDelay() {
        cachingRetryAttempt += 1
        // Exponential backoff in seconds, capped at 2^5
        val retryAttempt = minOf(cachingRetryAttempt, 5).toDouble()
        val delay = 2.0.pow(retryAttempt).toLong()
        Log.d(TAG, "cacheNextAdWithDelay: retry=$cachingRetryAttempt, delay=${delay}s")
        // Cancelling the previous timer first keeps at most one retry pending.
        cancelCachingTimer()
        val timer = Timer()
        cachingTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the Timer thread, so the retry is handed to Main, where the mode is
                // rechecked because it may have become Disabled after scheduling; then the timer's
                // thread ends.
                CoroutineScope(Dispatchers.Main).launch {
                    if (!isDisabled()) {
                        startCaching()
                    }
                }
                timer.cancel()
            }
        }, delay * 1000)
    }

    /**
     * purge drops the cancelled tasks, and clearing the field lets the next backoff create a fresh
     * Timer.
     */
    private fun cancelCachingTimer() {
        cachingTimer?.let { t ->
            t.cancel()
            t.purge()
            cachingTimer = null
        }
    }

    /**
     * In queue modes only the head wrapper is checked.
     */
    override fun isLoaded(): Boolean {
        return if (rvMode is TTPRvMode.Dynamic) {
            dynamicRewardedAd?.isLoaded == true
        } else {
            rewardedAdQueue.peek()?.isLoaded() == true
        }
    }

    /**
     * Outside Dynamic mode this is the wrapper last handed to show, cleared on dismiss or disable.
     */
    override fun getShownRewardedAd(): TTPAd? {
        return if (rvMode is TTPRvMode.Dynamic) {
            dynamicRewardedAd?.shownRewardedAd
        } else {
            showingRewardedAd
        }
    }

    /**
     * TTPAdmobRvLoad wrappers leave the queue before showing and trigger recaching from their
     * callbacks. TTPAdmobRvPreload wrappers stay at the head, so later show calls reach the same
     * wrapper.
     */
    override fun show(listener: TTPEarnedRewardListener) {
        if (rvMode is TTPRvMode.Dynamic) {
            val composite = dynamicRewardedAd
            if (composite != null) {
                composite.show(listener)
            } else {
                Log.d(TAG, "show: no dynamic RV to show")
            }
            return
        }
        val adWrapper = rewardedAdQueue.peek()
        if (adWrapper == null) {
            Log.d(TAG, "show: no RV to show")
            return
        }
        showingRewardedAd = adWrapper
        if (adWrapper is TTPAdmobRvLoad) {
            // Polling before showing empties the queue, so the startCaching call from onShow or
            // onDismiss is not stopped by the queue guard.
            rewardedAdQueue.poll()
            adWrapper.show(listener, object : ShowingCallback {
                override fun onShow(adNetwork: String) {
                    if (isNetworkAllowedForCacheOnShow(adNetwork) && !isDisabled()) {
                        startCaching()
                    }
                }

                override fun onDismiss() {
                    handleDismissAd()
                }
            })
        } else if (adWrapper is TTPAdmobRvPreload) {
            adWrapper.show(listener)
        }
    }

    /**
     * When onShow has already started caching, either the new ad is queued or isCachingInProgress
     * is set, so this call does not start a second load.
     */
    private fun handleDismissAd() {
        showingRewardedAd = null
        if (rewardedAdQueue.peek() == null && !isDisabled()) {
            startCaching()
        }
    }

    private fun isDisabled(): Boolean {
        return rvMode is TTPRvMode.Disabled
    }

    /**
     * An exact, case-sensitive match against the list above.
     */
    private fun isNetworkAllowedForCacheOnShow(adNetwork: String): Boolean {
        return ALLOWED_CACHE_NETWORKS.contains(adNetwork)
    }
}
