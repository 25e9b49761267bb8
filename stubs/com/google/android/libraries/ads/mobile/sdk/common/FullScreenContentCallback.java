/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn): the events of a full-screen ad. */
package com.google.android.libraries.ads.mobile.sdk.common;

public interface FullScreenContentCallback {
    default void onAdShowedFullScreenContent() {}

    default void onAdImpression() {}

    default void onAdPaid(AdValue value) {}

    default void onAdClicked() {}

    default void onAdDismissedFullScreenContent() {}

    default void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {}
}
