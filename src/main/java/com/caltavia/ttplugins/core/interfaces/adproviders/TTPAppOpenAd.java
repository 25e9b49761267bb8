/*
 * An app-open ad: it extends TTPAd with an activity-bound load and show, its listener and the
 * number of ads to preload.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.app.Activity;

public interface TTPAppOpenAd extends TTPAd {
    void loadAd(Activity activity, String key);

    void setAdListener(TTPAppOpenAdListener listener);

    void show(Activity activity);

    void setPreloadNumOfAds(int preloadNumOfAds);
}
