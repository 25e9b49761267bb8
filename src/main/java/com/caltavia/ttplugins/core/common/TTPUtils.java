package com.caltavia.ttplugins.core.common;

import java.util.Locale;

public final class TTPUtils {
    private static final String ADMOB_ADAPTER = "com.google.ads.mediation.admob.AdMobAdapter";
    private static final String MEDIATION_PACKAGE = "com.google.ads.mediation.";

    private TTPUtils() {}

    /** A service version of the form major.minor.patch[.more], reduced to its first three parts. */
    public static String parseServiceVersion(String version) {
        String[] parts = version.split("\\.");
        return parts.length <= 3 ? version : parts[0] + "." + parts[1] + "." + parts[2];
    }

    /**
     * The network name of an AdMob mediation adapter: "admob" for AdMob itself, else "admob-" and
     * the adapter's package under com.google.ads.mediation (unity as "unityads"), or the loaded
     * ad source's name when the class lies elsewhere.
     */
    public static String convertAdMobMedName(String adapterClass, String loadedAdapter) {
        if (ADMOB_ADAPTER.equals(adapterClass)) {
            return "admob";
        }
        String network = loadedAdapter;
        if (adapterClass.startsWith(MEDIATION_PACKAGE)) {
            String rest = adapterClass.substring(MEDIATION_PACKAGE.length());
            // "com.google.ads.mediation.unity.UnityAdapter" gives "unity", which becomes
            // "admob-unityads".
            network = rest.contains(".") ? rest.substring(0, rest.indexOf('.')) : rest;
        }
        // A class outside the mediation package with a null or empty loadedAdapter gives
        // "admob-unknown".
        if (network == null || network.isEmpty()) {
            return "admob-unknown";
        }
        // Locale.US keeps the lowering fixed whatever the device locale, e.g. for "I".
        network = network.toLowerCase(Locale.US);
        return "admob-" + ("unity".equals(network) ? "unityads" : network);
    }
}
