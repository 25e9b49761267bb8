/* Stand-in for the Mintegral SDK (not served here): the revenue postback's parameters, as given. */
package com.mbridge.msdk.out.reveue

class MBridgeRevenueParamsEntityForAdmob(val attributionPlatform: String, val attributionPlatformId: String?) {
    var precisionType = 0
    var valueMicros = 0L
    var currencyCode: String? = null
    var responseInfo: String? = null

    fun setAdmobRevenueInfo(precisionType: Int, valueMicros: Long, currencyCode: String) {
        this.precisionType = precisionType
        this.valueMicros = valueMicros
        this.currencyCode = currencyCode
    }

    fun setAdmobResponseInfo(responseInfo: String) { this.responseInfo = responseInfo }
}
