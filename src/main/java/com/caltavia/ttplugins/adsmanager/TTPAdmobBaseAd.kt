/*
 * Keeps the mediation response of a loaded AdMob ad and derives from it the reporting values that
 * TTPAd exposes: ad source instance id, mediation group and A/B test names, per-adapter latencies
 * and the network name. All of these getters read state that updateResponseInfoAndNetworkName
 * sets, so before it runs, or after it gets null, they return "NA", null or DEFAULT_NETWORK.
 * Paid-event data goes two ways: createILRDData turns an AdValue into capped revenue, and
 * mintegralROASDataPostback sends the same AdValue, with the stored response, to
 * MBridgeRevenueManager. Privacy, attribution and app services are looked up once, at
 * construction.
 */
package com.caltavia.ttplugins.adsmanager

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import com.caltavia.ttplugins.adsmanager.TTPAdsManagerImpl.Companion.DEFAULT_NETWORK
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.PrecisionType
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager
import com.mbridge.msdk.out.reveue.MBridgeRevenueParamsEntityForAdmob
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Abstract base class for AdMob ad implementations.
 */
abstract class TTPAdmobBaseAd(serviceMap: TTPServiceManager.ServiceMap) : TTPAd {

    companion object {
        private const val TAG = "TTPAdmobBaseAd"
        /**
         * Lives in the companion, so every ad instance posts to this one main-looper handler.
         */
        private val mainThreadHandler = Handler(Looper.getMainLooper())
        /**
         * SupervisorJob keeps one failed block from cancelling the others, and Main.immediate runs
         * a block at once when the caller is already on the main thread.
         */
        private val mainScope =
            CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)


    }

    /**
     * Source of every response-based getter; it stays null until updateResponseInfoAndNetworkName
     * stores a response.
     */
    private var mResponseInfo: ResponseInfo? = null
    /**
     * Starts at DEFAULT_NETWORK and is overwritten on every
     * updateResponseInfoAndNetworkName call, including with null.
     */
    var mAdNetwork: String = DEFAULT_NETWORK
    /**
     * Only stored and returned, through setAdRequestId and getAdRequestId.
     */
    private var adRequestId: String? = null
    private var mPrivacySettings: PrivacySettings? = null
    /**
     * May be null; it picks the attribution platform name and supplies the id for the Mintegral
     * postback.
     */
    private val mAppsFlyer: AppsFlyer?
    protected var mAppInfo: TTPAppInfo
    /**
     * Subclasses can replace it through the protected setter.
     */
    var mRequestHandler: TTPAdmobRequestHandler = TTPAdmobRequestHandler()
        protected set

    /**
     * The services are read only here, so later changes to the service map do not reach this
     * instance.
     */
    init {
        mPrivacySettings = serviceMap.getService(PrivacySettings::class.java)
        mAppsFlyer = serviceMap.getService(AppsFlyer::class.java)
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    }

    // ============================================================
    // TTPAd Interface Implementation (public API)
    // ============================================================

    override fun getAdSourceInstanceId(): String {
        // Gives "NA" both when there is no response and when no ad source was loaded.
        return mResponseInfo?.loadedAdSourceResponseInfo?.instanceId ?: "NA"
    }

    override fun getAdValue(): Double? {
        mResponseInfo?.let {
          val extras = it.responseExtras
          // The key is checked first because Bundle.getDouble gives 0.0 for a missing key; this
          // way an absent value comes back as null, not as zero revenue.
          if (extras != null && extras.containsKey("ad_value")) {
              return extras.getDouble("ad_value")
          }
        }
        return null
    }

    override fun getMediationAbTestName(): String {
        return mResponseInfo?.responseExtras?.getString("mediation_ab_test_name") ?: "NA"
    }

    override fun getMediationGroupName(): String {
        return mResponseInfo?.responseExtras?.getString("mediation_group_name") ?: "NA"
    }

    override fun getAbTestVariantName(): String {
        return mResponseInfo?.responseExtras?.getString("mediation_ab_test_variant") ?: "NA"
    }

    override fun getAdapterResponseInfo(): List<Pair<String, Long>>? {
        mResponseInfo?.let {
            // One pair per ad source response, in the SDK's order; a response with no sources
            // yields an empty list, while no response yields null.
            return it.adSourceResponses.map { adapterResponseInfo ->
                Pair(
                    adapterResponseInfo.adapterClassName,
                    adapterResponseInfo.latencyMillis
                )
            }
        }
        return null
    }

    fun updateResponseInfoAndNetworkName(responseInfo: ResponseInfo?) {
        // The response is stored and the network recomputed together, so the getters and
        // getAdNetwork always describe the same load.
        mResponseInfo = responseInfo
        mAdNetwork = extractAdNetwork(responseInfo)
    }

    fun runOnMainThread(action: () -> Unit) {
        // Runs the action at once on the main thread; from any other thread it is queued and may
        // run after this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.invoke()
        } else {
            mainThreadHandler.post { action.invoke() }
        }
    }

    fun launchOnMainThread(block: suspend CoroutineScope.() -> Unit) {
        // The block runs in the shared companion scope, so it is not cancelled when this ad is
        // dropped.
        mainScope.launch(block = block)
    }

    // ============================================================
    // Common Utility Methods
    // ============================================================

    /**
     * Sends ROAS data to Mintegral via MBridgeRevenueManager.
     */
    protected fun mintegralROASDataPostback(adValue: AdValue, adUnitId: String) {
        Log.d(getTag(), "mintegralROASDataPostback:")
        // "Adjust" is chosen only when the service exists and reports Adjust; with no service the
        // label is "AppsFlyer" and the id below is null.
        val attributionPlatformString = if (mAppsFlyer != null && mAppsFlyer.isAdjustIncluded()) "Adjust" else "AppsFlyer"
        val attributionPlatformIdString = mAppsFlyer?.appsflyerId
        Log.d(getTag(), "mintegralROASDataPostback: adUnitId=$adUnitId attributionPlatformString=$attributionPlatformString, attributionPlatformId=$attributionPlatformIdString")
        val mbridgeRevenueParams = MBridgeRevenueParamsEntityForAdmob(
            attributionPlatformString,
            attributionPlatformIdString
        )
        mbridgeRevenueParams.setAdmobRevenueInfo(
            precisionTypeToInt(adValue.precisionType),
            adValue.valueMicros,
            adValue.currencyCode
        )
        // With no stored response, Kotlin's nullable toString sends the text "null".
        mbridgeRevenueParams.setAdmobResponseInfo(mResponseInfo.toString())
        Log.d(getTag(), "mintegralROASDataPostback: precisionType=${adValue.precisionType}, valueMicros=${adValue.valueMicros}, currencyCode=${adValue.currencyCode}, responseInfo=${mResponseInfo.toString()}")
        MBridgeRevenueManager.track(mAppInfo.activity, mbridgeRevenueParams)

    }

    private fun extractAdNetwork(responseInfo: ResponseInfo?): String {
        // A null response returns DEFAULT_NETWORK right away through the elvis return.
        var adapterClass =
            responseInfo?.adapterClassName ?: return DEFAULT_NETWORK
        val loadedAdapter = responseInfo.loadedAdSourceResponseInfo?.name
        // An empty adapter class name also falls back to DEFAULT_NETWORK.
        if (TextUtils.isEmpty(adapterClass)) {
            return DEFAULT_NETWORK
        }
        return TTPUtils.convertAdMobMedName(adapterClass,loadedAdapter)
    }

    override fun getAdNetwork(): String = mAdNetwork

    /**
     * Create an ILRDData object from the current ad.
     */
    fun createILRDData(adValue: AdValue): TTPILRDData {
        // Revenue is capped at 15 by the helpers below, and the response id is "NA" when no
        // response is stored.
        return TTPILRDData(
            getNormalizedRevenueValueFromMicros(adValue.valueMicros),
            adValue.currencyCode,
            convertPrecisionType(adValue.precisionType),
            mResponseInfo?.responseId ?: "NA"
        )
    }

    private fun convertPrecisionType(precisionType: PrecisionType): String {
        // Any precision value not listed here maps to "UNKNOWN".
        return when (precisionType) {
            PrecisionType.ESTIMATED -> "ESTIMATED"
            PrecisionType.PUBLISHER_PROVIDED -> "PUBLISHER_PROVIDED"
            PrecisionType.PRECISE -> "PRECISE"
            else -> "UNKNOWN"
        }
    }

    /**
     * Convert PrecisionType to Int (used by MBridgeRevenueManager postback).
     */
    private fun precisionTypeToInt(precisionType: PrecisionType): Int {
        // ESTIMATED, PUBLISHER_PROVIDED and PRECISE map to 1, 2 and 3; anything else maps to 0.
        return when (precisionType) {
            PrecisionType.ESTIMATED -> 1
            PrecisionType.PUBLISHER_PROVIDED -> 2
            PrecisionType.PRECISE -> 3
            else -> 0
        }
    }

    protected fun getNormalizedRevenueValueFromMicros(micros: Long): Float {
        // Float division, e.g. 2,500,000 micros gives 2.5.
        val revenue = micros / 1000000f
        return getNormalizedRevenueValue(revenue)
    }

    private fun getNormalizedRevenueValue(rawRevenue: Float): Float {
        // Caps revenue at 15, e.g. 20,000,000 micros gives 20 and is reported as 15; values at or
        // below 15 pass through unchanged.
        return if (rawRevenue > 15) 15f else rawRevenue
    }

    override fun getConsentData(): TTPConsentData {
        // With no privacy settings service, an empty map is passed.
        return TTPConsentData(
            mPrivacySettings?.getPrivacyMap() ?: HashMap()
        )
    }

    override fun getAdRequestId(): String? = adRequestId

    override fun setAdRequestId(adRequestId: String?) {
        this.adRequestId = adRequestId
    }

    /**
     * Log tag for subclass-specific logging.
     */
    override fun getTag(): String = TAG


    fun sendAdLoadedBreadcrumb(responseInfo: ResponseInfo?, adType: String) {
        // A null response writes "null" for both fields.
        TTPBreadCrumbs.writeBreadCrumb("Ad Loaded: adType=$adType, mediationAdapterClassName=${responseInfo?.adapterClassName}, responseId=${responseInfo?.responseId}")
    }

}
