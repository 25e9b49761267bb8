/*
 * Configures a rewarded mode, caches, reports readiness, and shows with a listener for earned
 * rewards.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPRvMode;

public interface TTPRewardedVideoManager {
    void setConfiguration(TTPRvMode mode);

    void startCaching();

    boolean isLoaded();

    TTPAd getShownRewardedAd();

    void show(TTPEarnedRewardListener listener);
}
