/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn). */
package com.google.android.libraries.ads.mobile.sdk.rewarded

import com.google.android.libraries.ads.mobile.sdk.common.PreloadPool

object RewardedAdPreloader : PreloadPool<RewardedAd>({ id, info -> RewardedAd(id, info) })
