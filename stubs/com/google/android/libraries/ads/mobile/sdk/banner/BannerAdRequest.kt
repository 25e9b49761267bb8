/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn). */
package com.google.android.libraries.ads.mobile.sdk.banner

import android.os.Bundle
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest

class BannerAdRequest private constructor(adUnitId: String, val adSize: AdSize, extras: Bundle?) : AdRequest(adUnitId, extras) {
    class Builder(adUnitId: String, private val adSize: AdSize) : AdRequest.Builder(adUnitId) {
        override fun build(): BannerAdRequest = BannerAdRequest(adUnitId, adSize, extras)
    }
}
