/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn). */
package com.google.android.libraries.ads.mobile.sdk.appopen

import com.google.android.libraries.ads.mobile.sdk.common.PreloadPool

object AppOpenAdPreloader : PreloadPool<AppOpenAd>({ id, info -> AppOpenAd(id, info) })
