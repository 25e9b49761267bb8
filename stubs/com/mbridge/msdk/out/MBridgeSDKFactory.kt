/* Stand-in for the ad network SDK (not served here): records the privacy signals it is given. */
package com.mbridge.msdk.out

import android.content.Context

object MBridgeSDKFactory {
    class MBridgeSDK {
        var consentStatus: Int? = null
        var doNotTrack: Boolean? = null

        fun setConsentStatus(context: Context, status: Int) { consentStatus = status }

        fun setDoNotTrackStatus(context: Context, value: Boolean) { doNotTrack = value }
    }

    private val sdk = MBridgeSDK()

    fun getMBridgeSDK(): MBridgeSDK = sdk
}
