package com.caltavia.ttplugins.core.enums;

public enum ConsentType {
    UNKNOWN, PERSONALIZED, NON_PERSONALIZED;

    /** The type named by value, or UNKNOWN for a null or unknown name. */
    public static ConsentType fromString(String value) {
        for (ConsentType type : values()) {
            // equalsIgnoreCase is false for null, and "personalized" matches PERSONALIZED.
            if (type.name().equalsIgnoreCase(value)) return type;
        }
        return UNKNOWN;
    }
}
