/* Stand-in for the ad network SDK (not served here): records the privacy signals it is given. */
package com.facebook.ads

object AdSettings {
    var dataProcessingOptions: List<String>? = null
    var country = 0
    var state = 0

    fun setDataProcessingOptions(options: Array<String>, country: Int = 0, state: Int = 0) {
        dataProcessingOptions = options.toList()
        this.country = country
        this.state = state
    }
}
