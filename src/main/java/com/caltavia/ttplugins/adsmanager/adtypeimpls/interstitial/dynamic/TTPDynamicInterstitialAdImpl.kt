/*
 * Coordinates a group of interstitial ad units that cache side by side: zero or more floor units
 * from the configuration, plus an optional no-floor unit. loadAd starts caching on every unit, and
 * show picks the loaded unit with the highest loaded revenue, passing this object as its
 * ShowingCallback. Units report back through the delegate methods, and isReadyFired lets only the
 * first ready unit in each round reach the listener's onAdIsReady. After a show, the shown unit
 * caches again either when the ad starts showing or on dismissal, and recachedOnShow stops both
 * paths from running.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.util.Log
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.ShowingCallback
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

class TTPDynamicInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    adUnitConfig: TTPDynamicModeAdUnitConfiguration,
    coordinator: TTPDynamicModeCoordinator,
    collector: TTPAdHistoryCollector,
    private val interstitialAdsListener: TTPInterstitialAdListener,
    adRequester: TTPInterstitialAdRequester = TTPInterstitialAdRequester.DEFAULT,
) : ShowingCallback, TTPDynamicInterstitialUnitDelegate {

    /**
     * Null when the configuration names no no-floor key.
     */
    private val noFloorUnit: TTPDynamicInterstitialNoFloorUnitImpl? =
        adUnitConfig.noFloorAdUnit?.let {
            TTPDynamicInterstitialNoFloorUnitImpl(
                serviceMap = serviceMap,
                key = it,
                interstitialAdsListener = interstitialAdsListener,
                delegate = this,
                adRequester = adRequester,
            )
        }

    private val floorUnits: List<TTPDynamicInterstitialFloorUnitImpl> =
        adUnitConfig.floorAdUnits.map { key ->
            TTPDynamicInterstitialFloorUnitImpl(
                serviceMap = serviceMap,
                key = key,
                interstitialAdsListener = interstitialAdsListener,
                delegate = this,
                collector = collector,
                coordinator = coordinator,
                adRequester = adRequester,
            )
        }

    /**
     * Floor units come first and the no-floor unit last. maxByOrNull keeps the first maximum, so
     * on equal revenue a floor unit beats the no-floor unit, and an earlier floor unit beats a
     * later one.
     */
    private val allUnits: List<TTPDynamicInterstitialAdUnitImpl> =
        floorUnits + listOfNotNull(noFloorUnit)

    private val popupMgr: PopupMgr? = serviceMap.getService(PopupMgr::class.java)

    /**
     * True once onAdIsReady has been sent for the current caching round; cleared whenever a new
     * round starts.
     */
    private var isReadyFired = false
    /**
     * Unit whose ad is being shown; set in show, cleared in onDismiss and disable, and returned by
     * getShownInterstitial.
     */
    private var shownUnit: TTPDynamicInterstitialAdUnitImpl? = null
    /**
     * Set when onShow has already restarted caching, so that onDismiss does not start a second
     * one.
     */
    private var recachedOnShow = false

    init {
        Log.d(
            TAG,
            "init: " +
                "floorUnits=${adUnitConfig.floorAdUnits.size} " +
                "noFloor=${adUnitConfig.noFloorAdUnit ?: "nil"}",
        )
    }

    // -------------------------------------------------------------------------
    // loadAd
    // -------------------------------------------------------------------------

    fun loadAd() {
        Log.d(TAG, "loadAd: starting ${allUnits.size} unit(s)")
        // Reset so that the first unit to become ready in this round notifies the listener again.
        isReadyFired = false
        allUnits.forEach { impl ->
            impl.disabled = false
            impl.startCaching()
        }
    }

    /**
     * False when there are no units.
     */
    fun isLoaded(): Boolean =
        allUnits.any { it.isLoaded }

    fun getShownInterstitial(): TTPAd? =
        shownUnit

    // -------------------------------------------------------------------------
    // show
    // -------------------------------------------------------------------------

    fun show() {
        // A NaN revenue ranks as negative infinity, so such a unit is picked only when no loaded
        // unit has a numeric revenue; with NaN, 0.002 and 0.005 the 0.005 unit wins.
        val candidate = allUnits
            .filter { it.isLoaded }
            .maxByOrNull { rankValue(it) }

        // Nothing reaches the listener here, and shownUnit keeps its previous value.
        if (candidate == null) {
            Log.d(TAG, "show: no loaded unit available")
            return
        }

        shownUnit = candidate
        // Snapshot of every unit goes to the listener before the chosen unit shows.
        logDebugCurrentAdShow()
        Log.d(
            TAG,
            "show: unit=${candidate.key} " +
                "revenue=${candidate.loadedRevenue}",
        )
        candidate.show(this)
    }

    // -------------------------------------------------------------------------
    // disable
    // -------------------------------------------------------------------------

    fun disable() {
        Log.d(TAG, "disable")
        isReadyFired = false
        recachedOnShow = false
        shownUnit = null
        interstitialAdsListener.disableAd()
        allUnits.forEach { it.disable() }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private fun rankValue(unit: TTPDynamicInterstitialAdUnitImpl): Double {
        val rev = unit.loadedRevenue
        return if (rev.isNaN()) Double.NEGATIVE_INFINITY else rev
    }

    /**
     * Builds three lists in allUnits order. A unit that is not loaded gets "NA" and 0.0; a loaded
     * unit gets "NA" for an empty network name and 0.0 for a NaN revenue.
     */
    private fun logDebugCurrentAdShow() {
        val keys = allUnits.map { it.key }
        val networks = allUnits.map { impl ->
            if (impl.isLoaded && impl.getNetwork().isNotEmpty()) impl.getNetwork()
            else "NA"
        }
        val revenues = allUnits.map { impl ->
            if (impl.isLoaded && !impl.loadedRevenue.isNaN()) impl.loadedRevenue
            else 0.0
        }
        interstitialAdsListener.onDebugCurrentAdShow(keys, networks, revenues)
    }

    // -------------------------------------------------------------------------
    // ShowingCallback implementation
    // -------------------------------------------------------------------------

    override fun onShow(adNetwork: String) {
        // Ignored when no show is in progress.
        val shown = shownUnit ?: return
        // Cache-on-show needs a popup manager whose flag is on and a network in the allowed list;
        // otherwise caching waits for onDismiss.
        if (!cacheAdsOnShow(adNetwork)) return
        recachedOnShow = true
        // The recached ad reports ready again, as it would after dismissal.
        isReadyFired = false
        Log.d(TAG, "onShow: cache-on-show caching unit=${shown.key} network=$adNetwork")
        shown.startCaching()
    }

    /**
     * A null popupMgr yields null, and that compares unequal to true.
     */
    private fun cacheAdsOnShow(adNetwork: String): Boolean =
        popupMgr?.cacheAdsOnShow() == true && adNetwork in ALLOWED_CACHE_NETWORKS

    override fun onDismiss() {
        // Cleared before either branch, so getShownInterstitial returns null after any dismissal.
        val shown = shownUnit
        shownUnit = null
        // Caching already restarted in onShow; the flag is used up here so the next show starts
        // clean.
        if (recachedOnShow) {
            recachedOnShow = false
            return
        }
        isReadyFired = false
        if (shown != null) {
            Log.d(TAG, "onDismiss: re-caching unit=${shown.key}")
            // The unit may have been disabled in the meantime, and loadCurrentKey does nothing
            // while disabled is set.
            shown.disabled = false
            shown.startCaching()
        }
    }

    // -------------------------------------------------------------------------
    // TTPDynamicInterstitialUnitDelegate implementation
    // -------------------------------------------------------------------------

    override fun onUnitReady(unit: TTPDynamicInterstitialAdUnitImpl, network: String) {
        // Later units that become ready in the same round are ignored until the flag is reset.
        if (isReadyFired) return
        isReadyFired = true
        interstitialAdsListener.onAdIsReady(network)
    }

    override fun onUnitFailedToLoad(
        unit: TTPDynamicInterstitialAdUnitImpl,
        error: String,
        network: String,
    ) {
        // Every unit's failure is forwarded on its own, with that unit's key and CPM.
        interstitialAdsListener.onFailedToLoad(
            unit, error, unit.key, true, null, unit.adUnitCpm,
        )
        // Not-ready is reported only when no unit still holds an ad. If a floor unit fails while
        // the no-floor unit is loaded, only onFailedToLoad fires.
        if (!isLoaded()) {
            interstitialAdsListener.onAdIsNotReady(error, network)
        }
    }

    companion object {
        private const val TAG = "TTPDynamicInterstitialAd"

        /**
         * Compared exactly with the adNetwork string passed to onShow.
         */
        private val ALLOWED_CACHE_NETWORKS = listOf(
            "admob",
            "admob-applovin",
            "admob-mintegral",
            "admob-facebook",
            "admob-unityads",
            "admob-vungle",
        )
    }
}
