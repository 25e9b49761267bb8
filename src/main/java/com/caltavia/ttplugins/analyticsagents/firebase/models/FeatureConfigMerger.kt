/*
 * Combines JSON objects key by key, where a value from a later source overwrites an earlier one
 * with the same key.
 */
package com.caltavia.ttplugins.analyticsagents.firebase.models

import org.json.JSONObject

object FeatureConfigMerger {

    /** Copies every key of [other] into this object, overwriting existing keys. */
    fun JSONObject.mergeInto(other: JSONObject?): JSONObject {
        other?.keys()?.let { keys ->
            keys.forEach { key ->
                this.put(key, other.get(key))
            }
        }
        return this
    }

    /**
     * Builds a new object from the configs' parameters in list order, so the last config wins; for
     * example [{x:1},{x:2,y:3}] gives {x:2,y:3}.
     */
    fun mergeParameters(configs: List<FeatureConfig>): JSONObject {
        val allParameters = configs.mapNotNull { it.parameters }
        val result: JSONObject = JSONObject()
        for (json in allParameters) {
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                result.put(key, json.get(key))
            }
        }
        // An empty list, or configs with only empty parameters, yields an empty object.
        return if (result.length() > 0) result else JSONObject()
    }
}
