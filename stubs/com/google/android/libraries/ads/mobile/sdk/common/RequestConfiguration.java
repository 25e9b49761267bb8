/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn): the configuration every request gets. */
package com.google.android.libraries.ads.mobile.sdk.common;

import java.util.Collections;
import java.util.List;

public final class RequestConfiguration {
    private final AgeRestrictedTreatment ageRestrictedTreatment;
    private final List<String> testDeviceIds;

    private RequestConfiguration(AgeRestrictedTreatment treatment, List<String> testDeviceIds) {
        this.ageRestrictedTreatment = treatment;
        this.testDeviceIds = testDeviceIds;
    }

    public AgeRestrictedTreatment getAgeRestrictedTreatment() { return ageRestrictedTreatment; }

    public List<String> getTestDeviceIds() { return testDeviceIds; }

    public static final class Builder {
        private AgeRestrictedTreatment treatment = AgeRestrictedTreatment.UNSPECIFIED;
        private List<String> testDeviceIds = Collections.emptyList();

        public Builder setAgeRestrictedTreatment(AgeRestrictedTreatment treatment) {
            this.treatment = treatment;
            return this;
        }

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            this.testDeviceIds = testDeviceIds;
            return this;
        }

        public RequestConfiguration build() { return new RequestConfiguration(treatment, testDeviceIds); }
    }
}
