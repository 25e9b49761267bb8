/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn): the stand-in has no adapters. */
package com.google.android.libraries.ads.mobile.sdk.initialization;

import java.util.Map;

public final class InitializationStatus {
    /** One adapter's state. */
    public static final class AdapterStatus {
        public enum State { NOT_READY, READY }

        private final String description;
        private final State initializationState;
        private final int latency;

        public AdapterStatus(String description, State initializationState, int latency) {
            this.description = description;
            this.initializationState = initializationState;
            this.latency = latency;
        }

        public String getDescription() { return description; }

        public State getInitializationState() { return initializationState; }

        public int getLatency() { return latency; }
    }

    private final Map<String, AdapterStatus> adapterStatusMap;

    public InitializationStatus(Map<String, AdapterStatus> adapterStatusMap) {
        this.adapterStatusMap = adapterStatusMap;
    }

    public Map<String, AdapterStatus> getAdapterStatusMap() { return adapterStatusMap; }
}
