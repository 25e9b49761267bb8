package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.ConsentType;

import java.util.Map;

/** Handed in by the host's privacy module. */
public interface PrivacySettings {
    interface Listener {
        void onConsentUpdate();
    }

    interface ConsentFormListener {
        void onConsentFormWillBeShown();
    }

    void addListener(Listener listener);

    void addConsentFormListener(ConsentFormListener listener);

    ConsentType getConsent();

    String getConsentStr();

    boolean gotConsent(ConsentType consentType);

    /** The consent decision as TTPConsentData reads it. */
    Map<String, Object> getPrivacyMap();
}
