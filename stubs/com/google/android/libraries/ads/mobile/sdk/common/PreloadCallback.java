/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn). */
package com.google.android.libraries.ads.mobile.sdk.common;

public interface PreloadCallback {
    default void onAdPreloaded(String adUnitId, ResponseInfo responseInfo) {}

    default void onAdFailedToPreload(String adUnitId, LoadAdError adError) {}

    default void onAdsExhausted(String adUnitId) {}
}
