/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn): a loaded rewarded ad; it rewards 1 "coins". */
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenAd;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

public final class RewardedAd extends FullScreenAd<RewardedAdEventCallback> {
    RewardedAd(String adUnitId, ResponseInfo responseInfo) {
        super(adUnitId, responseInfo);
    }

    public static void load(AdRequest request, AdLoadCallback<RewardedAd> callback) {
        load(request, callback, RewardedAd::new);
    }

    /**
     * Ignores the activity and displays nothing, unlike the SDK, which shows the ad.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        play(() -> listener.onUserEarnedReward(new RewardItem(1, "coins")));
    }
}
