/* Stand-in for the ad network SDK (not served here): records the privacy signals it is given. */
package com.moloco.sdk.publisher.privacy

object MolocoPrivacy {
    class PrivacySettings(val isUserConsent: Boolean? = null, val isDoNotSell: Boolean? = null)

    var privacySettings: PrivacySettings? = null

    fun setPrivacy(settings: PrivacySettings) { privacySettings = settings }
}
