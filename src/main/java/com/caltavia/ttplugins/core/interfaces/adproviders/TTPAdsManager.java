/*
 * The service manager's start registers TTPAdsManagerImpl under this interface, built with the
 * ServiceMap and the raw configuration. Each create method takes the listener for that ad type's
 * manager.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

/** The ads manager: mediation, consent, and each ad type's manager. */
public interface TTPAdsManager {
    TTPMediationProvider getMediationProvider();

    TTPBannerManager createBannerManager(TTPBannerAdsListener bannerListener);

    TTPInterstitialManager createInterstitialManager(TTPInterstitialAdListener interstitialListener);

    TTPRewardedVideoManager createRewardedVideoManager(TTPRewardedAdsListener rewardedAdsListener);

    TTPAppOpenAd getAppOpenAd(boolean isPreloading);

    TTPForwardConsent getForwardConsent();

    String getDefaultNetworkName();

    String getAdPlatform();

    boolean canCacheWithoutInternet();

    boolean shouldCacheOnShow();
}
