/*
 * Lets the dynamic units swap out the actual ad load behind a single-method fun interface. DEFAULT
 * builds an AdMob request, including the floor, with TTPAdmobRequestHandler, then calls
 * InterstitialAd.load inside a Main-dispatcher coroutine. Because of that, load returns before the
 * request starts, and results arrive only through the callback.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import com.caltavia.ttplugins.adsmanager.TTPAdmobRequestHandler
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Strategy for performing an interstitial ad load.
 *
 * The default implementation delegates to the AdMob SDK.
 */
fun interface TTPInterstitialAdRequester {
    /**
     * cpmFloor may be null; DEFAULT forwards it unchanged to createAdRequestWithExtras.
     */
    fun load(
        adUnitKey: String,
        consentData: TTPConsentData,
        cpmFloor: Double?,
        callback: AdLoadCallback<InterstitialAd>
    )

    companion object {
        // Each call creates its own scope and request handler, and nothing is kept between calls.
        val DEFAULT: TTPInterstitialAdRequester = TTPInterstitialAdRequester { adUnitKey, consentData, cpmFloor, callback ->
            CoroutineScope(Dispatchers.Main).launch {
                InterstitialAd.load(
                    TTPAdmobRequestHandler().createAdRequestWithExtras(adUnitKey, consentData, cpmFloor),
                    callback
                )
            }
        }
    }
}
