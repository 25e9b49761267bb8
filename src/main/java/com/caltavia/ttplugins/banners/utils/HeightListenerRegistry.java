/*
 * Contract for objects that accept HeightChangeListener registrations for banner height changes.
 */
package com.caltavia.ttplugins.banners.utils;

import com.caltavia.ttplugins.banners.interfaces.HeightChangeListener;

public interface HeightListenerRegistry {

    void addHeightListener(HeightChangeListener listener);
}
