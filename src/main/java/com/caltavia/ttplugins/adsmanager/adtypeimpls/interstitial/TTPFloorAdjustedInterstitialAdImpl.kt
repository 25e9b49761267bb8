/*
 * Loads interstitial ads one ad unit at a time, taking each unit from a floor-adjusted
 * coordinator, recording every request and response with a history collector, and reporting CPM
 * values to the interstitial listener. loadAd asks the coordinator for the next unit's JSON data,
 * records the request, and loads the ad on the main thread. When a load fails, the failure is
 * stored and loadAd calls itself for the next unit. The listener's failure callback fires only
 * after the next coordinator answer shows whether the failed unit was the last one. The key, CPMs
 * and row id of the unit being loaded are kept in fields that the load, ILRD and paid-event
 * reporting all read.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class TTPFloorAdjustedInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val collector: TTPAdHistoryCollector,
    private val coordinator: TTPFloorAdjustedCoordinator,
    interstitialAdsListener: TTPInterstitialAdListener
) : TTPBaseInterstitialAdImpl(
    serviceMap,
    interstitialAdsListener
) {
    companion object {
        private const val TAG = "TTPFloorAdjustedInterstitialAdImpl"
    }

    override fun getTag(): String = TAG
    /**
     * Both the next and current keys return currentKey, so the base class always sees the unit
     * most recently taken from the coordinator.
     */
    override val nextAdUnitKey: String
        get() = currentKey
    override val currentAdUnitKey: String
        get() = currentKey

    /**
     * Stays empty until the coordinator returns its first ad unit.
     */
    private var currentKey = ""
    private var loadedCalculatedCpm: Double? = null
    private var loadedAdUnitCpm: Double? = null
    /**
     * Row id returned by trackAdRequest. It is -1 until a request is tracked, and later failure
     * and paid-event responses are written against it.
     */
    private var currentRowId: Long = -1L

    /**
     * The isLast flag is passed as false, because a successful load never ends the unit chain.
     */
    override fun reportAdLoaded(key: String, networkName: String, adRequestId: String) {
        this.adRequestId = adRequestId
        interstitialAdsListener.onLoaded(
            this,
            adValue,
            key,
            false,
            loadedCalculatedCpm,
            loadedAdUnitCpm
        )
        adValue?.let { interstitialAdsListener.onAdRevenueReceived(it) }
        interstitialAdsListener.onAdIsReady(networkName)
    }

    override fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        interstitialAdsListener.onILRDDataReceived(
            this,
            ilrdData,
            key,
            loadedCalculatedCpm,
            loadedAdUnitCpm
        )
    }

    /**
     * Holds the last failed unit until the next coordinator answer. At that point it is reported
     * once and then cleared.
     */
    private var pendingFailure: PendingFailure? = null

    /**
     * Suspends until the chain ends. It resumes true when a unit loads, false when the coordinator
     * is exhausted, and with the nested call's result after a failure.
     */
    override suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean = suspendCoroutine { continuation ->
        coordinator.next { adUnitData ->
            // Flush any pending failure callback from previous attempt
            pendingFailure?.let { failure ->
                interstitialAdsListener.onFailedToLoad(
                    this,
                    failure.error,
                    failure.key,
                    adUnitData == null,
                    failure.calculatedCpm,
                    failure.adUnitCpm ?: 0.0
                )
                pendingFailure = null
            }

            // A null result means no units remain. Any failure flushed above was therefore
            // reported with isLast true. For example, if unit A fails and the coordinator then
            // returns null, A is the last unit.
            if (adUnitData == null) {
                Log.d(TAG, "loadAd: coordinator exhausted, tracking sentinel")
                collector.trackSentinelData(TTPAdType.INTERSTITIALS)
                interstitialAdsListener.onAdIsNotReady(
                    "floor adjusted exhausted",
                    network
                )
                continuation.resume(false)
                return@next
            }

            val key = adUnitData.getString("adUnit")
            // optDouble gives NaN for a missing or non-numeric field, and takeIf turns that into
            // null. So a missing adUnitCPM gives auCpm null.
            val wfCpm = adUnitData.optDouble("calculatedCPM").takeIf { !it.isNaN() }
            val auCpm = adUnitData.optDouble("adUnitCPM").takeIf { !it.isNaN() }
            Log.d(TAG, "loadAd: key=$key, calculatedCPM=$wfCpm, adUnitCPM=$auCpm")

            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            currentKey = key
            loadedCalculatedCpm = wfCpm
            loadedAdUnitCpm = auCpm
            // Stores the new row id so that the response for this request updates the same row.
            currentRowId = collector.trackAdRequest(TTPAdType.INTERSTITIALS, wfCpm, auCpm, key)

            // Each request gets a fresh UUID, which is shared by sendAdRequest and the later
            // loaded report.
            val adRequestId = UUID.randomUUID().toString()
            interstitialAdsListener.sendAdRequest(
                key,
                adRequestId,
                wfCpm,
                auCpm
            )

            runOnMainThread {
                InterstitialAd.load(
                    mRequestHandler.createAdRequestWithExtras(key, consentData),
                    object : AdLoadCallback<InterstitialAd> {
                        override fun onAdLoaded(ad: InterstitialAd) {
                            runOnMainThread {
                                Log.d(TAG, "onAdLoaded: key=$key")
                                configureAd(ad, key)
                                callbackAdLoadedSuccessfully()
                                reportAdLoaded(key, network, adRequestId)
                                // The ad is configured and the success callback runs before the
                                // listener report, and all of this happens before loadAd resumes.
                                continuation.resume(true)
                            }
                        }

                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            runOnMainThread {
                                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
                                Log.d(TAG, "onAdFailedToLoad: key=$key, error=${adError.message}")
                                updateResponseInfoAndNetworkName(adError.responseInfo)
                                // Records the failure against this request's row, with no revenue
                                // or network.
                                collector.trackAdResponse(currentRowId, false, null, null)

                                // Store failure — callback deferred until next coordinator call
                                pendingFailure = PendingFailure(key, adError.message, adRequestId, wfCpm, auCpm ?: 0.0)

                                // Move to the next ad unit and notify listener with correct isLastAdUnit
                                launchOnMainThread {
                                    // The recursive call takes the next unit and flushes the
                                    // stored failure first. The outer continuation then resumes
                                    // with the outcome of the rest of the chain.
                                    val success = loadAd(callbackAdLoadedSuccessfully)
                                    continuation.resume(success)
                                }
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * Holds what onFailedToLoad needs once the isLast value is known. adUnitCpm is stored as 0.0
     * when the unit had no adUnitCPM.
     */
    private data class PendingFailure(
        val key: String,
        val error: String,
        val adRequestId: String,
        val calculatedCpm: Double?,
        val adUnitCpm: Double?
    )

    // Callback Methods

    override fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String) {
        // No-op for FA impl — failure callback is deferred in pendingFailure.
    }

    /**
     * Marks the current row as a successful response, storing the normalized micros revenue
     * multiplied by 1000, and then notifies the showing callback.
     */
    override fun onPaidEvent(adValue: AdValue, key: String) {
        collector.trackAdResponse(
            currentRowId,
            true,
            getNormalizedRevenueValueFromMicros(adValue.valueMicros) * 1000,
            network
        )
        showingCallback?.onShow(network)
    }

    /**
     * Left empty, so nothing happens before presentation here.
     */
    override fun onWillPresent() {}
}
