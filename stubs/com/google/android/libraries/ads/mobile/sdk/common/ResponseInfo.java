/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn): the response of one request. */
package com.google.android.libraries.ads.mobile.sdk.common;

import android.os.Bundle;

import java.util.Collections;
import java.util.List;

public final class ResponseInfo {
    /** One ad source's part of the response. */
    public static final class AdSourceResponseInfo {
        private final String name;
        private final String instanceId;
        private final String adapterClassName;
        private final long latencyMillis;

        public AdSourceResponseInfo(String name, String instanceId, String adapterClassName, long latencyMillis) {
            this.name = name;
            this.instanceId = instanceId;
            this.adapterClassName = adapterClassName;
            this.latencyMillis = latencyMillis;
        }

        public String getName() { return name; }

        public String getInstanceId() { return instanceId; }

        public String getAdapterClassName() { return adapterClassName; }

        public long getLatencyMillis() { return latencyMillis; }
    }

    private final String responseId;
    private final String adapterClassName;
    private final Bundle responseExtras;
    private final AdSourceResponseInfo loaded;

    public ResponseInfo(String responseId, String adapterClassName, Bundle responseExtras) {
        this.responseId = responseId;
        this.adapterClassName = adapterClassName;
        this.responseExtras = responseExtras;
        // The loaded source is built here with instance id "1" and zero latency, and it is the
        // only entry getAdSourceResponses gives; the SDK lists each ad source it tried.
        this.loaded = new AdSourceResponseInfo(adapterClassName, "1", adapterClassName, 0);
    }

    public String getResponseId() { return responseId; }

    public String getAdapterClassName() { return adapterClassName; }

    public Bundle getResponseExtras() { return responseExtras; }

    public AdSourceResponseInfo getLoadedAdSourceResponseInfo() { return loaded; }

    public List<AdSourceResponseInfo> getAdSourceResponses() { return Collections.singletonList(loaded); }

    @Override public String toString() { return "ResponseInfo(" + responseId + ", " + adapterClassName + ")"; }
}
