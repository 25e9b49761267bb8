/*
 * Stand-in for the Google Mobile Ads SDK (see AdsStandIn): the banner view. A filled load hands
 * the banner to the callback, then plays its impression and paid events on the main looper. A loaded
 * banner shows as a solid blue rectangle.
 */
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.AdsStandIn;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;

public final class AdView extends FrameLayout {
    private BannerAd bannerAd;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        AdsStandIn.INSTANCE.fill(request, info -> {
            if (destroyed) return kotlin.Unit.INSTANCE;
            BannerAd ad = new BannerAd(info);
            bannerAd = ad;
            // The stand-in's creative: one solid blue shape over the banner's bounds.
            setBackgroundColor(0xFF1565C0);
            callback.onAdLoaded(ad);
            AdsStandIn.INSTANCE.post(() -> {
                BannerAdEventCallback events = ad.getAdEventCallback();
                if (events != null && !destroyed) {
                    events.onAdImpression();
                    events.onAdPaid(AdsStandIn.INSTANCE.adValue(request.getAdUnitId()));
                }
                return kotlin.Unit.INSTANCE;
            });
            return kotlin.Unit.INSTANCE;
        }, error -> {
            if (!destroyed) callback.onAdFailedToLoad(error);
            return kotlin.Unit.INSTANCE;
        });
    }

    public BannerAd getBannerAd() { return bannerAd; }

    public void destroy() {
        destroyed = true;
        bannerAd = null;
    }
}
