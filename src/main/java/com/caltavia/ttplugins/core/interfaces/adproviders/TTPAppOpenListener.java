package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

/** The app-open provider's events, as the open-ads service takes them. */
public interface TTPAppOpenListener {
    void onAdLoaded(String adNetwork);

    void onAdFailedToLoad(String adNetwork, String loadAdError);

    void onAdShown(String adNetwork);

    void onAdClicked(String adNetwork);

    void onAdFailedToShow(String adError);

    void onAdClosed(String adNetwork);

    void onILRD(JSONObject ilrdParams);
}
