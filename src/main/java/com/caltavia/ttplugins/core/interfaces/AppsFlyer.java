/*
 * The service manager's start registers TTPAppsFlyerImpl under this interface; it gives its id and
 * the isAdjustIncluded flag.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface AppsFlyer {
    String getAppsflyerId();

    boolean isAdjustIncluded();
}
