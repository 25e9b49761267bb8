package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.content.Context;

import com.caltavia.ttplugins.core.common.TTPConsentData;

/** Forwards one consent decision to the ad networks. */
public interface TTPForwardConsent {
    /**
     * With ccpa set, only the CCPA signals change; the GDPR ones keep whatever they held.
     */
    void setConsent(Context context, TTPConsentData consentData);
}
