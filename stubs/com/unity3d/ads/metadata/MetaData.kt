/* Stand-in for the ad network SDK (not served here): records the privacy signals it is given. */
package com.unity3d.ads.metadata

import android.content.Context

class MetaData(context: Context) {
    private val values = HashMap<String, Any?>()

    operator fun set(key: String, value: Any?): Boolean {
        values[key] = value
        return true
    }

    fun commit() { committed.putAll(values) }

    companion object {
        val committed: MutableMap<String, Any?> = HashMap()
    }
}
