/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn): a loaded app-open ad. */
package com.google.android.libraries.ads.mobile.sdk.appopen;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenAd;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

public final class AppOpenAd extends FullScreenAd<AppOpenAdEventCallback> {
    AppOpenAd(String adUnitId, ResponseInfo responseInfo) {
        super(adUnitId, responseInfo);
    }

    public static void load(AdRequest request, AdLoadCallback<AppOpenAd> callback) {
        load(request, callback, AppOpenAd::new);
    }
}
