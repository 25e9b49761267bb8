/* Stand-in for the ad network SDK (not served here): records the privacy signals it is given. */
package com.unity3d.mediation

object LevelPlay {
    var consent: Boolean? = null
    val metaData: MutableMap<String, String> = HashMap()

    fun setConsent(value: Boolean) { consent = value }

    fun setMetaData(key: String, value: String) { metaData[key] = value }
}
