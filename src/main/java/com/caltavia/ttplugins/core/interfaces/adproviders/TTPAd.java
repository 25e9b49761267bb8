package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.util.Pair;

import com.caltavia.ttplugins.core.common.TTPConsentData;

import java.util.List;

/** One ad of a provider, as the listeners and the analytics read it. */
public interface TTPAd {
    String getAdNetwork();

    String getAdSourceInstanceId();

    String getMediationAbTestName();

    String getMediationGroupName();

    String getAbTestVariantName();

    /** Each ad source of the response: its adapter class and latency; null before a response. */
    List<Pair<String, Long>> getAdapterResponseInfo();

    String getAdRequestId();

    void setAdRequestId(String adRequestId);

    String maxNetworkName();

    String maxAdUnitId();

    String maxAdFormat();

    void loadAd(String key);

    boolean isLoaded();

    String getTag();

    /** The consent that the ad's requests carry. */
    TTPConsentData getConsentData();

    /** The loaded ad's value, when the response gives one. */
    Double getAdValue();

    /** The network that served the ad. */
    default String getNetwork() {
        // Defaults to getAdNetwork; an implementation may override it to differ.
        return getAdNetwork();
    }
}
