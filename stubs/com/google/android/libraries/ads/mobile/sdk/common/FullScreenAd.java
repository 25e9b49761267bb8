/*
 * Stand-in for the Google Mobile Ads SDK (see AdsStandIn): what the interstitial, rewarded and
 * app-open ads share. show plays the events on the main looper: shown, impression, paid, then
 * the reward (rewarded ads), then dismissed.
 */
package com.google.android.libraries.ads.mobile.sdk.common;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.AdsStandIn;

import java.util.function.BiFunction;

public abstract class FullScreenAd<C extends FullScreenContentCallback> {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private C adEventCallback;
    private boolean shown;

    protected FullScreenAd(String adUnitId, ResponseInfo responseInfo) {
        this.adUnitId = adUnitId;
        this.responseInfo = responseInfo;
    }

    /** Fills the request through AdsStandIn, making the ad with create. */
    protected static <A> void load(AdRequest request, AdLoadCallback<A> callback, BiFunction<String, ResponseInfo, A> create) {
        AdsStandIn.INSTANCE.fill(request,
                info -> { callback.onAdLoaded(create.apply(request.getAdUnitId(), info)); return kotlin.Unit.INSTANCE; },
                error -> { callback.onAdFailedToLoad(error); return kotlin.Unit.INSTANCE; });
    }

    public String getAdUnitId() { return adUnitId; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public C getAdEventCallback() { return adEventCallback; }

    public void setAdEventCallback(C adEventCallback) { this.adEventCallback = adEventCallback; }

    public void show(Activity activity) {
        // Activity ignored here; the SDK shows the ad in it.
        play(null);
    }

    protected void play(Runnable reward) {
        AdsStandIn.INSTANCE.post(() -> {
            C callback = adEventCallback;
            // No callback: nothing shows here, unlike the SDK.
            if (callback == null) return kotlin.Unit.INSTANCE;
            if (shown) {
                callback.onAdFailedToShowFullScreenContent(new FullScreenContentError("The ad has already been shown."));
                return kotlin.Unit.INSTANCE;
            }
            shown = true;
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            callback.onAdPaid(AdsStandIn.INSTANCE.adValue(adUnitId));
            if (reward != null) reward.run();
            callback.onAdDismissedFullScreenContent();
            return kotlin.Unit.INSTANCE;
        });
    }
}
