/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn). */
package com.google.android.libraries.ads.mobile.sdk.banner;

import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentCallback;

public interface BannerAdEventCallback extends FullScreenContentCallback {
    default void onAppEvent(String name, String data) {}
}
