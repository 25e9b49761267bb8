package com.caltavia.ttplugins.core.common;

import android.util.Log;

/** Breadcrumbs and custom keys that describe the app's state, written to the log. */
public final class TTPBreadCrumbs {
    /**
     * Key names for setCustomKey, logged as key=value, e.g. interCached=true.
     */
    public static final String INTER_CACHED = "interCached";
    public static final String RV_CACHED = "rvCached";
    private static final String TAG = "TTPBreadCrumbs";

    private TTPBreadCrumbs() {}

    public static void writeBreadCrumb(String breadCrumb) {
        Log.v(TAG, breadCrumb);
    }

    public static void setCustomKey(String key, String value) {
        Log.v(TAG, key + "=" + value);
    }
}
