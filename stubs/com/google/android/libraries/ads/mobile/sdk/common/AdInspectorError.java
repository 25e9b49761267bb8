/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn). */
package com.google.android.libraries.ads.mobile.sdk.common;

public final class AdInspectorError {
    private final String message;

    public AdInspectorError(String message) { this.message = message; }

    @Override public String toString() { return message; }
}
