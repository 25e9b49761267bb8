/*
 * Configures an interstitial mode, caches ads, reports readiness, shows one and exposes the shown
 * ad.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPInterMode;

public interface TTPInterstitialManager {
    void setConfiguration(TTPInterMode mode);

    void startCaching();

    boolean isLoaded();

    TTPAd getShownInterstitial();

    void show();
}
