/*
 * Defines a one-method way to load an AdMob rewarded ad. The default implementation builds the
 * request through TTPAdmobRequestHandler and starts the load in a coroutine on the main
 * dispatcher, so the result reaches the caller only through the AdLoadCallback.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import com.caltavia.ttplugins.adsmanager.TTPAdmobRequestHandler
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Prod impl: [DEFAULT] (delegates to [TTPAdmobRequestHandler]).
 */
fun interface TTPRewardedAdRequester {
    /**
     * cpmFloor may be null and is passed unchanged to the request builder.
     */
    fun load(adUnitKey: String, consentData: TTPConsentData, cpmFloor: Double?, callback: AdLoadCallback<RewardedAd>)

    companion object {
        // Each call creates a new scope and a new handler, and load returns before the request is
        // built.
        val DEFAULT: TTPRewardedAdRequester = TTPRewardedAdRequester { adUnitKey, consentData, cpmFloor, callback ->
            CoroutineScope(Dispatchers.Main).launch {
                RewardedAd.load(
                    TTPAdmobRequestHandler().createAdRequestWithExtras(adUnitKey, consentData, cpmFloor),
                    callback,
                )
            }
        }
    }
}
