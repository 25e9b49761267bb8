package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

/** Handed in by the host's remote-config module. */
public interface RemoteConfig {
    interface Listener {
        void onRemoteConfigReady(JSONObject parameters);
    }

    boolean isEnabled();

    void addListener(Listener listener);
}
