/* Stand-in for the ad network SDK (not served here): records the privacy signals it is given. */
package com.inmobi.sdk

import org.json.JSONObject

object InMobiSdk {
    const val IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available"
    var gdprConsent: JSONObject? = null

    fun updateGDPRConsent(consent: JSONObject) { gdprConsent = consent }
}
