/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn). */
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentCallback;

public interface RewardedAdEventCallback extends FullScreenContentCallback {
    default void onAdMetadataChanged() {}
}
