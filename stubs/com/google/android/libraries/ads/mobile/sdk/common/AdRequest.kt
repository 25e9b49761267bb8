/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn): an ad request, as built. */
package com.google.android.libraries.ads.mobile.sdk.common

import android.os.Bundle

open class AdRequest protected constructor(val adUnitId: String, val googleExtrasBundle: Bundle?) {
    open class Builder(protected val adUnitId: String) {
        protected var extras: Bundle? = null

        fun setGoogleExtrasBundle(extras: Bundle): Builder = apply { this.extras = extras }

        open fun build(): AdRequest = AdRequest(adUnitId, extras)
    }
}
