/*
 * Runs a banner's request cycle under an ad key and interval, pausable through notifyBannerActive,
 * and exposes the current view and adaptive size.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.util.Size;
import android.view.View;

public interface TTPBannerManager {
    void setAdKey(String adKey);

    void setRequestCycleInterval(Integer interval);

    void startRequesting();

    void stopRequesting();

    Size getAdaptiveBannerSize();

    View getCurrentAdView();

    void notifyBannerActive(boolean isActive);
}
