/*
 * Wraps one feature's JSON config. It keeps the optional metadata object and copies every other
 * top-level key into the parameters object, so callers read settings from parameters and the
 * sticky flag from metadata.
 */
package com.caltavia.ttplugins.analyticsagents.firebase.models

import android.util.Log
import org.json.JSONObject

class FeatureConfig(
    val featureName: String,
    newConfig: JSONObject
) {
    val metadata: JSONObject? = newConfig.optJSONObject("metadata")
    /**
     * A missing or non-object parameters value becomes an empty object, so the puts below always
     * have a target.
     */
    val parameters: JSONObject = newConfig.optJSONObject("parameters") ?: JSONObject()

    init {
        Log.d("FeatureConfig", "setConfig: featureName: $featureName")
        val iterator: Iterator<String> = newConfig.keys()

        while (iterator.hasNext()) {
            val key: String = iterator.next()
            // A top-level key overwrites a parameter with the same name; for example
            // {parameters:{a:1}, a:2} gives a=2.
            if (key != "metadata" && key != "parameters") {
                try {
                    // If a value cannot be put, that key is skipped silently.
                    this.parameters.put(key, newConfig.opt(key))
                } catch (_: Throwable) {
                }
            }
        }

    }

    /**
     * True only when metadata has Sticky and optBoolean reads it as true.
     */
    val isSticky: Boolean
        get() = if (metadata != null && metadata.has("Sticky")) {
            metadata != null && metadata.optBoolean("Sticky")
        } else {
            false
        }
}
