/* Stand-in for the ad network SDK (not served here): records the privacy signals it is given. */
package com.vungle.ads

object VunglePrivacySettings {
    var gdprStatus: Boolean? = null
    var gdprMessageVersion: String? = null
    var ccpaStatus: Boolean? = null

    fun setGDPRStatus(optIn: Boolean, messageVersion: String) {
        gdprStatus = optIn
        gdprMessageVersion = messageVersion
    }

    fun setCCPAStatus(optIn: Boolean) { ccpaStatus = optIn }
}
