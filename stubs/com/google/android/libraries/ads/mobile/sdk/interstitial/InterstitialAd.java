/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn): a loaded interstitial. */
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenAd;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

/**
 * The inherited show ignores its activity and displays nothing, unlike the SDK, which shows the
 * ad.
 */
public final class InterstitialAd extends FullScreenAd<InterstitialAdEventCallback> {
    InterstitialAd(String adUnitId, ResponseInfo responseInfo) {
        super(adUnitId, responseInfo);
    }

    public static void load(AdRequest request, AdLoadCallback<InterstitialAd> callback) {
        load(request, callback, InterstitialAd::new);
    }
}
