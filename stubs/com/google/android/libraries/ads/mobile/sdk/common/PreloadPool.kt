/*
 * Stand-in for the Google Mobile Ads SDK (see AdsStandIn): the preloaders' buffers. A started
 * unit keeps its buffer filled: each fill or failure is reported to the callback on the main
 * looper, and each poll starts one refill.
 */
package com.google.android.libraries.ads.mobile.sdk.common

import com.google.android.libraries.ads.mobile.sdk.AdsStandIn

open class PreloadPool<T>(private val create: (String, ResponseInfo) -> T) {
    private class Unit<T>(val configuration: PreloadConfiguration, val callback: PreloadCallback?) {
        val ads = ArrayDeque<T>()
        var pending = 0
    }

    private val units = HashMap<String, Unit<T>>()

    fun start(adUnitId: String, preloadConfiguration: PreloadConfiguration, preloadCallback: PreloadCallback?): Boolean {
        if (units.containsKey(adUnitId)) return false
        units[adUnitId] = Unit(preloadConfiguration, preloadCallback)
        refill(adUnitId)
        return true
    }

    private fun refill(adUnitId: String) {
        val unit = units[adUnitId] ?: return
        repeat(unit.configuration.bufferSize - unit.ads.size - unit.pending) {
            unit.pending++
            AdsStandIn.fill(unit.configuration.adRequest, { info ->
                unit.pending--
                if (units[adUnitId] === unit) {
                    unit.ads.addLast(create(adUnitId, info))
                    unit.callback?.onAdPreloaded(adUnitId, info)
                }
            }, { error ->
                unit.pending--
                if (units[adUnitId] === unit) unit.callback?.onAdFailedToPreload(adUnitId, error)
            })
        }
    }

    fun isAdAvailable(adUnitId: String): Boolean = units[adUnitId]?.ads?.isNotEmpty() == true

    fun pollAd(adUnitId: String): T? {
        val unit = units[adUnitId] ?: return null
        val ad = unit.ads.removeFirstOrNull()
        if (ad != null && unit.ads.isEmpty()) unit.callback?.onAdsExhausted(adUnitId)
        refill(adUnitId)
        return ad
    }

    fun destroyAll() = units.clear()
}
