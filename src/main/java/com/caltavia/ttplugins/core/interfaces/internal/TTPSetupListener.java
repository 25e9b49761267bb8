package com.caltavia.ttplugins.core.interfaces.internal;

import com.caltavia.ttplugins.core.TTPServiceManager;

/** Called once every service of the start exists. */
public interface TTPSetupListener {
    /**
     * services holds every service of the start; fetch each by its class through getService.
     */
    void onSetupComplete(TTPServiceManager.ServiceMap services);
}
