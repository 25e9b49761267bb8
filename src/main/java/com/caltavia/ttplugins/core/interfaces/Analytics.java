package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

/** Logs analytics events; targets is a bit mask of the analytics back-ends. */
public interface Analytics {
    void logEvent(long targets, String eventName, JSONObject params, boolean timed);

    void logEvent(long targets, String eventName, JSONObject params, boolean timed, boolean ttpInternal);
}
