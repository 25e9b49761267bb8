package com.caltavia.ttplugins.core.common;

import org.json.JSONObject;

/** The suite configuration (psdk.json); each service reads its own section. */
public class TTPConfiguration {
    private final JSONObject mConfiguration;

    public TTPConfiguration(JSONObject configuration) {
        mConfiguration = configuration;
    }

    /** The named section, or an empty object when it is missing. */
    public JSONObject getConfiguration(String section) {
        // optJSONObject gives null both for a missing key and for a non-object value. Either way
        // the caller gets a fresh empty object, and writes to it are not kept.
        JSONObject config = mConfiguration.optJSONObject(section);
        return config != null ? config : new JSONObject();
    }
}
