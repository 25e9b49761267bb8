/*
 * Each implementing service exposes a version string to its callers.
 */
package com.caltavia.ttplugins.core.interfaces.internal;

public interface TTPService {
    String getServiceVersion();
}
