package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;

/** Handed in by the host's billing module. */
public interface Billing {
    void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener);

    boolean isNoAdsItemPurchased();
}
