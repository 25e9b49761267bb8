package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

/** The app-open ad as the open-ads service uses it. */
public interface TTPAppOpenProvider {
    void setListener(TTPAppOpenListener listener);

    void loadAd(String key, boolean landscape, boolean consent);

    boolean loaded();

    void show();

    void setPreloadNumberOfAds(int preloadNumberOfAds);

    /** The parameters of the last adShow event. */
    JSONObject getAdShowEventParameters();

    JSONObject createFirebaseAdImpressionEvent();
}
