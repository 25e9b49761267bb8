/* Stand-in for the Google Mobile Ads SDK (see AdsStandIn): a loaded banner. */
package com.google.android.libraries.ads.mobile.sdk.banner;

import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

public final class BannerAd {
    private final ResponseInfo responseInfo;
    private BannerAdEventCallback adEventCallback;
    private BannerAdRefreshCallback bannerAdRefreshCallback;

    BannerAd(ResponseInfo responseInfo) { this.responseInfo = responseInfo; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public BannerAdEventCallback getAdEventCallback() { return adEventCallback; }

    public void setAdEventCallback(BannerAdEventCallback callback) { adEventCallback = callback; }

    public BannerAdRefreshCallback getBannerAdRefreshCallback() { return bannerAdRefreshCallback; }

    public void setBannerAdRefreshCallback(BannerAdRefreshCallback callback) { bannerAdRefreshCallback = callback; }
}
