/* Stand-in for the Mintegral SDK (not served here): records each revenue postback it is given. */
package com.mbridge.msdk.out.reveue

import android.content.Context

object MBridgeRevenueManager {
    val tracked: MutableList<MBridgeRevenueParamsEntityForAdmob> = ArrayList()

    fun track(context: Context, params: MBridgeRevenueParamsEntityForAdmob) { tracked.add(params) }
}
