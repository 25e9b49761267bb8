package com.caltavia.ttplugins.banners.interfaces;

/**
 * Receives banner height changes.
 */
public interface HeightChangeListener {

    /**
     * When banner height is changed, this method is triggered.
     *
     * @param height Banner height
     */
    void onHeightChange(int height);
}
