/*
 * Receives the no-ads purchase state as one boolean.
 */
package com.caltavia.ttplugins.core.interfaces.internal;

public interface TTPNoAdsItemPurchased {
    void noAdsPurchased(boolean value);
}
