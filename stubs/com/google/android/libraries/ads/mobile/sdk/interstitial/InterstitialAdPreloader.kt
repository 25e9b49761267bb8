/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn). */
package com.google.android.libraries.ads.mobile.sdk.interstitial

import com.google.android.libraries.ads.mobile.sdk.common.PreloadPool

object InterstitialAdPreloader : PreloadPool<InterstitialAd>({ id, info -> InterstitialAd(id, info) })
