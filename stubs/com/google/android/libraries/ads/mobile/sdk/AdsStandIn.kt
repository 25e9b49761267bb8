/*
 * Stand-in for the Google Mobile Ads SDK (not served here): not the SDK, only what this project
 * calls. Every request fills on the main looper; a shown ad plays its events in order (shown,
 * impression, paid, reward, dismissed). Only a test's or the example's own call marks a unit as
 * no-fill or sets its ad value. This object holds that control and records what it is given.
 */
package com.google.android.libraries.ads.mobile.sdk

import android.os.Handler
import android.os.Looper
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.AdValue
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.common.PrecisionType
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo
import java.util.UUID

object AdsStandIn {
    /** Ad unit ids whose requests get no fill. */
    val noFillUnits: MutableSet<String> = HashSet()
    /** Value paid per impression, in micros, by ad unit id (0 when not set). */
    val adValueMicros: MutableMap<String, Long> = HashMap()
    /** Every request made, in order. */
    val requests: MutableList<AdRequest> = ArrayList()
    /** The mediation adapter class the responses name. */
    var adapterClassName = "com.google.ads.mediation.admob.AdMobAdapter"

    fun reset() {
        noFillUnits.clear()
        adValueMicros.clear()
        requests.clear()
        adapterClassName = "com.google.ads.mediation.admob.AdMobAdapter"
    }

    private val main = Handler(Looper.getMainLooper())

    fun post(action: () -> Unit) {
        main.post(action)
    }

    fun responseInfo(adUnitId: String, extras: android.os.Bundle? = null): ResponseInfo {
        val responseExtras = extras ?: android.os.Bundle()
        adValueMicros[adUnitId]?.let { responseExtras.putDouble("ad_value", it / 1_000_000.0) }
        return ResponseInfo(UUID.randomUUID().toString(), adapterClassName, responseExtras)
    }

    fun adValue(adUnitId: String) = AdValue(adValueMicros[adUnitId] ?: 0L, "USD", PrecisionType.PRECISE)

    /** Records the request; calls back on the main looper with a response, or the no-fill error. */
    fun fill(request: AdRequest, loaded: (ResponseInfo) -> Unit, failed: (LoadAdError) -> Unit) {
        requests.add(request)
        val unit = request.adUnitId
        post {
            if (unit in noFillUnits) failed(LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.", responseInfo(unit)))
            else loaded(responseInfo(unit))
        }
    }
}
