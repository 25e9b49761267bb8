/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn). */
package com.google.android.libraries.ads.mobile.sdk.initialization;

import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration;

public final class InitializationConfig {
    private final String applicationId;
    private final RequestConfiguration requestConfiguration;

    private InitializationConfig(String applicationId, RequestConfiguration requestConfiguration) {
        this.applicationId = applicationId;
        this.requestConfiguration = requestConfiguration;
    }

    public String getApplicationId() { return applicationId; }

    public RequestConfiguration getRequestConfiguration() { return requestConfiguration; }

    public static final class Builder {
        private final String applicationId;
        private RequestConfiguration requestConfiguration;

        public Builder(String applicationId) { this.applicationId = applicationId; }

        public Builder setRequestConfiguration(RequestConfiguration requestConfiguration) {
            this.requestConfiguration = requestConfiguration;
            return this;
        }

        public InitializationConfig build() { return new InitializationConfig(applicationId, requestConfiguration); }
    }
}
