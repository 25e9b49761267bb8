package com.caltavia.ttplugins.core.interfaces;

/** Handed in by the host's health-events module. */
public interface TTPIHealthEventsManager {
    void setAppOpenKey(String key);
}
