/*
 * Loads rewarded ads by asking a floor-adjusted coordinator for one ad unit key at a time and
 * calling loadAd again after each failure, until an ad loads or the coordinator returns null. Each
 * attempt records a request row in the history collector. That same row is later updated with
 * failure info or, on a paid event, with revenue. A load failure is held in pendingFailure and
 * reported at the next coordinator step, where it is known whether the failed key was the last
 * one. The CPM values of the key in flight are kept in fields so the load and ILRD callbacks can
 * report them.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The collector and the coordinator are passed in through the constructor, and the listener is
 * passed on to the base class, which holds it.
 */
class TTPFloorAdjustedRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    internal val collector: TTPAdHistoryCollector,
    private val coordinator: TTPFloorAdjustedCoordinator,
    rewardedAdsListener: TTPRewardedAdsListener,
) : TTPBaseRewardedAdImpl(serviceMap, rewardedAdsListener) {

    companion object {
        private const val TAG = "TTPFloorAdjustedRewardedAdImpl"
    }

    override fun getTag(): String = TAG

    override fun getNextAdUnitKey(): String? = currentKey
    override fun getCurrentAdUnitKey(): String = currentKey

    /**
     * Stays empty until the first coordinator result arrives; both key getters above return it.
     */
    private var currentKey: String = ""
    private var loadedCalculatedCpm: Double? = null
    private var loadedAdUnitCpm: Double? = null

    // Failure of the last load attempt, reported on the next loadAd() iteration.
    internal data class PendingFailure(
        val key: String,
        val error: String,
        val adRequestId: String,
        val calculatedCpm: Double?,
        val adUnitCpm: Double?,
    )
    /**
     * Set only by onAdFailedToLoad, then read and cleared at the start of the next coordinator
     * callback.
     */
    internal var pendingFailure: PendingFailure? = null

    // Row ID for the current ad request/response pair.
    internal var currentRowId: Long = -1L

    /**
     * Reports the CPMs stored for the key that was loaded last. Revenue is forwarded only when
     * getAdValue returns a value.
     */
    override fun reportAdLoaded(key: String, networkName: String, adRequestId: String) {
        rewardedAdsListener.onLoaded(this, getAdValue(), key, false, loadedCalculatedCpm, loadedAdUnitCpm)
        getAdValue()?.let { rewardedAdsListener.onAdRevenueReceived(it) }
        rewardedAdsListener.onAdIsReady(networkName)
    }

    override fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        rewardedAdsListener.onILRDDataReceived(this, ilrdData, key, loadedCalculatedCpm, loadedAdUnitCpm)
    }

    override fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String) {
        // No-op; the failure is deferred and reported in loadAd().
    }

    override fun onWillPresent() {
        // No-op
    }

    /**
     * Suspends until one outcome resolves the whole chain: true once an ad loads, false once keys
     * run out. A failure resumes this continuation with the result of a nested loadAd call, so a
     * single call may try many keys.
     */
    override suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean {
        return suspendCoroutine { continuation ->
            coordinator.next { result ->
                // Report the failure deferred from the previous attempt.
                pendingFailure?.let { failed ->
                    rewardedAdsListener.onFailedToLoad(
                        this@TTPFloorAdjustedRewardedAdImpl,
                        failed.error,
                        failed.key,
                        result == null,
                        false,
                        failed.calculatedCpm,
                        failed.adUnitCpm ?: 0.0
                    )
                    // The isLast argument above is result == null, so only the failure just before
                    // exhaustion is flagged as last. Clearing the field makes sure each failure is
                    // reported only once.
                    pendingFailure = null
                }

                if (result == null) {
                    // All keys exhausted — track a sentinel entry.
                    Log.d(TAG, "loadAd: coordinator exhausted, tracking sentinel")
                    // Exhaustion is recorded as a sentinel entry rather than as a request row, and
                    // currentRowId keeps its previous value.
                    collector.trackSentinelData(TTPAdType.REWARDED_ADS)
                    rewardedAdsListener.onAdIsNotReady("floor adjusted exhausted", getNetwork())
                    continuation.resume(false)
                    return@next
                }

                val adUnit = result.getString("adUnit")
                // A NaN from optDouble becomes null, so a result carrying only adUnit gives null
                // for both CPMs.
                val calculatedCpm = result.optDouble("calculatedCPM").let { if (it.isNaN()) null else it }
                val adUnitCpm = result.optDouble("adUnitCPM").let { if (it.isNaN()) null else it }

                Log.d(TAG, "loadAd: key=$adUnit, calculatedCPM=$calculatedCpm, adUnitCPM=$adUnitCpm")

                TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
                // These fields must be set before the load starts, because reportAdLoaded and
                // reportOnILRD read them rather than the local values.
                currentKey = adUnit
                loadedCalculatedCpm = calculatedCpm
                loadedAdUnitCpm = adUnitCpm

                // Track that we are making a request for this key.
                currentRowId = collector.trackAdRequest(TTPAdType.REWARDED_ADS, calculatedCpm, adUnitCpm, adUnit)

                // The same id goes to sendAdRequest, setAdRequestId, the loaded report and any
                // pending failure, which ties together every event of this attempt.
                val reqUUID = UUID.randomUUID().toString()
                rewardedAdsListener.sendAdRequest(adUnit, reqUUID, calculatedCpm, adUnitCpm)
                setAdRequestId(reqUUID)
                // The ad request is built and RewardedAd.load is started on the main thread, and
                // both callbacks also move their work onto it.
                runOnMainThread {
                    val request = mRequestHandler.createAdRequestWithExtras(adUnit, consentData)
                    RewardedAd.load(
                        request,
                        object : AdLoadCallback<RewardedAd> {
                            override fun onAdLoaded(ad: RewardedAd) {
                                runOnMainThread {
                                    Log.d(TAG, "onAdLoaded: key=$adUnit")
                                    configureAd(ad, adUnit)
                                    callbackAdLoadedSuccessfully.invoke()
                                    // Fires the onLoaded callback
                                    reportAdLoaded(adUnit, getNetwork(), reqUUID)
                                    // Resumes only after configureAd and the loaded report have
                                    // run, so the caller sees an ad that is already set up.
                                    continuation.resume(true)
                                }
                            }

                            override fun onAdFailedToLoad(adError: LoadAdError) {
                                runOnMainThread {
                                    TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
                                    Log.d(TAG, "onAdFailedToLoad: key=$adUnit, error=${adError.message}")
                                    updateResponseInfoAndNetworkName(adError.responseInfo)

                                    // Update the existing row for this request/response pair with failure info
                                    collector.trackAdResponse(currentRowId, false, null, null)

                                    // Defer onFailedToLoad() until the next loadAd() iteration.
                                    pendingFailure = PendingFailure(adUnit, adError.message, reqUUID, calculatedCpm, adUnitCpm ?: 0.0)

                                    // loadAd suspends, so the retry runs inside a launched
                                    // coroutine. Its result, true or false, flows back up through
                                    // every earlier continuation.
                                    launchOnMainThread {
                                        continuation.resume(loadAd(callbackAdLoadedSuccessfully))
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Marks the row of the current request as a success. The normalized revenue value is
     * multiplied by 1000 before it is stored, together with the network name.
     */
    override fun onPaidEvent(adValue: AdValue, key: String) {
        // Update the same row by rowId with success info
        collector.trackAdResponse(
            currentRowId,
            true,
            getNormalizedRevenueValueFromMicros(adValue.valueMicros) * 1000,
            getNetwork()
        )

        // Called only when a showing callback has been set.
        showingCallback?.onShow(getNetwork())
    }
}
