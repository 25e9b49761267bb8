/* Stand-in for the ad network SDK (not served here): records the privacy signals it is given. */
package com.fyber.inneractive.sdk.external

object InneractiveAdManager {
    var gdprConsent: Boolean? = null
    var consentString: String? = null
    var usPrivacy: String? = null

    fun setGdprConsent(consent: Boolean) { gdprConsent = consent }

    fun setGdprConsentString(value: String) { consentString = value }

    fun setUSPrivacyString(value: String) { usPrivacy = value }
}
