/*
 * Reads typed values from the privacy map it wraps, with a default whenever a key is missing or
 * holds the wrong type. It keeps the map itself, so later changes to that map show through.
 */
package com.caltavia.ttplugins.core.common;

import java.util.Map;

/**
 * One consent decision, read from the privacy service's map: "gotConsent", "ccpa", "isUA",
 * "isInEU", "setProvidersConsent" (booleans) and "version" (the GDPR message version).
 */
public class TTPConsentData {
    private final Map<String, Object> mPrivacyMap;

    public TTPConsentData(Map<String, Object> privacyMap) {
        mPrivacyMap = privacyMap;
    }

    private boolean flag(String key, boolean defaultValue) {
        Object value = mPrivacyMap.get(key);
        // The string "true", or any other non-Boolean value, counts as missing.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public boolean gotConsent() {
        return flag("gotConsent", false);
    }

    public boolean isCcpaJurisdiction() {
        return flag("ccpa", false);
    }

    public boolean isUA() {
        return flag("isUA", false);
    }

    public boolean isInEU() {
        return flag("isInEU", false);
    }

    public boolean shouldSetProvidersConsent() {
        // Unlike the other flags, this one defaults to true when the key is absent.
        return flag("setProvidersConsent", true);
    }

    public String getVersion() {
        Object version = mPrivacyMap.get("version");
        return version != null ? version.toString() : null;
    }
}
