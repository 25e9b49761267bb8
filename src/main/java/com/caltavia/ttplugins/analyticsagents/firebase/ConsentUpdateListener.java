/*
 * Reacts to privacy-settings consent updates by passing the agent held by the registering
 * SetupCompleteListener to FirebaseAgent.applyConsent again.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.PrivacySettings;

public final class ConsentUpdateListener implements PrivacySettings.Listener {

    public final SetupCompleteListener setupListener;

    public ConsentUpdateListener(SetupCompleteListener setupListener) {
        this.setupListener = setupListener;
    }

    @Override
    public final void onConsentUpdate() {
        Log.v("FirebaseAgent", "onConsentUpdate");

        FirebaseAgent.applyConsent(setupListener.agent);
    }
}
