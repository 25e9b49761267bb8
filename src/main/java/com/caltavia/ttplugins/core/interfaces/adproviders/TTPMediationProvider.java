/*
 * Starts mediation and reports the outcome to onInit; setMobileAsConfig passes child-directed
 * treatment, the isUA flag and test devices.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import java.util.List;

public interface TTPMediationProvider {
    interface TTPMediationProviderListener {
        void onInit(boolean success);
    }

    void initializeMediation(TTPMediationProviderListener listener);

    void setMobileAsConfig(boolean tagForChildDirectedTreatment, boolean isUA, List<String> testDevices);
}
