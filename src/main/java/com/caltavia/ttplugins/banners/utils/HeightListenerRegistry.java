package com.caltavia.ttplugins.banners.utils;

/**
 * Accepts height listeners.
 */
public interface HeightListenerRegistry {

    void addHeightListener(HeightListener listener);
}
