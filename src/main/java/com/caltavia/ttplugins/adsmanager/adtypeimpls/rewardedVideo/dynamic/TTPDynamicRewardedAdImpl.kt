package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.util.Log

import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.ShowingCallback
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * The dynamic-rewarded-ad facade.
 *
 * Owns the per-show delegate, the early-ready latch, and the pre-show leaderboard
 * debug emission. All per-unit orchestration lives in the encapsulated
 * [TTPDynamicRewardedAdUnitImpl] instances.
 */
internal class TTPDynamicRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    adUnitConfig: TTPDynamicModeAdUnitConfiguration,
    coordinator: TTPDynamicModeCoordinator,
    collector: TTPAdHistoryCollector,
    private val rewardedAdsListener: TTPRewardedAdsListener,
    adRequester: TTPRewardedAdRequester = TTPRewardedAdRequester.DEFAULT
) : ShowingCallback, TTPDynamicRewardedUnitDelegate {

    private val noFloorUnit = adUnitConfig.noFloorAdUnit?.let {
        TTPDynamicRewardedNoFloorUnitImpl(
            serviceMap, it, rewardedAdsListener, this, adRequester)
    }
    private val floorUnits: List<TTPDynamicRewardedFloorUnitImpl> =
        adUnitConfig.floorAdUnits.map {
            TTPDynamicRewardedFloorUnitImpl(
                serviceMap, it, rewardedAdsListener, this, collector,
                coordinator, adRequester
            )
        }

    /**
     * Floor units come first and the optional no-floor unit is appended only if it is configured.
     */
    private val allUnits: List<TTPDynamicRewardedAdUnitImpl> =
        floorUnits + listOfNotNull(noFloorUnit)

    init {
        Log.d(TAG, "init: floorUnits=${adUnitConfig.floorAdUnits.size} noFloor=${adUnitConfig.noFloorAdUnit ?: "nil"}")
    }

    /** True once the first unit reports ready and `onAdIsReady` has fired. */
    private var isReadyFired = false

    /** The unit currently on screen. */
    private var shownUnit: TTPDynamicRewardedAdUnitImpl? = null

    /** Set when caching was restarted at onShow; onDismiss then skips re-caching. */
    private var recachedOnShow = false

    fun loadAd() {
        Log.d(TAG, "loadAd: starting ${allUnits.size} unit(s)")
        // The latch is cleared so that the first unit ready in this round reports onAdIsReady.
        isReadyFired = false
        allUnits.forEach { unit ->
            unit.disabled = false
            unit.startCaching()
        }
    }

    val isLoaded: Boolean
        get() = allUnits.any { it.isLoaded }

    /**
     * The ad that is currently on screen, or `null` when nothing is displayed.
     * Set by [show] and cleared on [disable] / [onDismiss].
     */
    val shownRewardedAd: TTPAd?
        get() = shownUnit

    fun show(rewardListener: TTPEarnedRewardListener) {
        // Picks the loaded unit with the highest revenue. A NaN revenue ranks as negative
        // infinity, so such a unit wins only when no other unit is loaded.
        val unit = allUnits.filter { it.isLoaded }.maxByOrNull { rankValue(it) }
        if (unit == null) {
            Log.d(TAG, "show: no loaded unit available")
            return
        }
        shownUnit = unit
        logDebugCurrentAdShow()
        Log.d(TAG, "show: unit=${unit.key} revenue=${unit.loadedRevenue}")
        unit.show(rewardListener, this)
    }

    /**
     * Clears all show and latch state before disabling the units, so a later loadAd starts fresh.
     */
    fun disable() {
        Log.d(TAG, "disable")
        isReadyFired = false
        recachedOnShow = false
        shownUnit = null
        rewardedAdsListener.disableAd()
        allUnits.forEach { it.disable() }
    }

    /**
     * Rank value for the leaderboard: units score their loaded revenue,
     * a NaN revenue scores `-∞` so it never wins.
     */
    private fun rankValue(unit: TTPDynamicRewardedAdUnitImpl): Double =
        unit.loadedRevenue.takeUnless { it.isNaN() } ?: Double.NEGATIVE_INFINITY

    private fun logDebugCurrentAdShow() {
        val keys = allUnits.map { it.key }
        val providers = allUnits.map { unit ->
            if (unit.isLoaded) unit.network.ifEmpty { "NA" } else "NA"
        }
        val revenues = allUnits.map { unit ->
            val rev = unit.loadedRevenue
            if (unit.isLoaded && !rev.isNaN()) rev else 0.0
        }
        rewardedAdsListener.onDebugCurrentAdShow(keys, providers, revenues)
    }

    // region ShowingCallback

    override fun onShow(adNetwork: String) {
        val unit = shownUnit ?: return
        // Caching restarts on show only for networks in the whitelist; any other network waits for
        // onDismiss to re-cache.
        if (adNetwork !in ALLOWED_CACHE_NETWORKS) return
        recachedOnShow = true
        // The recached ad reports ready again, as it would after dismissal.
        isReadyFired = false
        Log.d(TAG, "onShow: cache-on-show caching unit=${unit.key} network=$adNetwork")
        unit.startCaching()
    }

    /**
     * shownUnit is cleared before the recachedOnShow check, so the shown ad is dropped on either
     * path.
     */
    override fun onDismiss() {
        val unit = shownUnit
        shownUnit = null
        // Resetting the latch to the current loaded state means the next unit that becomes ready
        // fires onAdIsReady again when nothing is cached.
        isReadyFired = isLoaded
        // If caching already restarted at onShow, starting it again here would issue a duplicate
        // request for the same unit.
        if (recachedOnShow) {
            recachedOnShow = false
            return
        }
        if (unit != null) {
            Log.d(TAG, "onDismiss: re-caching unit=${unit.key}")
            unit.disabled = false
            unit.startCaching()
        }
    }

    // endregion

    // region TTPDynamicRewardedUnitDelegate

    override fun onUnitReady(unit: TTPDynamicRewardedAdUnitImpl, network: String) {
        // Latch: only the first ready unit after a load, disable or empty dismiss notifies the
        // listener, so several units finishing do not report ready repeatedly.
        if (!isReadyFired) {
            isReadyFired = true
            rewardedAdsListener.onAdIsReady(network)
        }
        // If already ready, re-readies are absorbed (latch).
    }

    override fun onUnitFailedToLoad(unit: TTPDynamicRewardedAdUnitImpl, error: String, network: String) {
        rewardedAdsListener.onFailedToLoad(unit, error, unit.key, true, false, null, unit.adUnitCpm)
        // Fire onAdIsNotReady only when no cached ad remains.
        if (!isLoaded) {
            rewardedAdsListener.onAdIsNotReady(error, network)
        }
    }

    // endregion

    companion object {
        private const val TAG = "TTPDynamicRewardedAd"

        // Cache-on-show whitelist: which on-show networks allow instant re-caching.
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
