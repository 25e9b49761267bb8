/* Stand-in for the ad network SDK (not served here): records the privacy signals it is given. */
package com.applovin.sdk

object AppLovinPrivacySettings {
    var hasUserConsent: Boolean? = null
    var doNotSell: Boolean? = null

    fun setHasUserConsent(consent: Boolean) { hasUserConsent = consent }

    fun setDoNotSell(value: Boolean) { doNotSell = value }
}
