/*
 * Runs when core setup finishes: it marks the FirebaseAgent as set up and pulls the AppsFlyer and
 * PrivacySettings services from the service map. When privacy settings exist, consent is applied
 * only when a ConsentUpdateListener hears an update; otherwise it is applied at once.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;

public final class SetupCompleteListener implements TTPSetupListener {

    public final FirebaseAgent agent;

    public SetupCompleteListener(FirebaseAgent agent) {
        this.agent = agent;
    }

    @Override
    public final void onSetupComplete(TTPServiceManager.ServiceMap services) {
        // Set before the service lookups, so the flag is true even if both lookups return null.
        agent.setupComplete = true;

        agent.appsFlyer = services.getService(AppsFlyer.class);
        agent.privacySettings = services.getService(PrivacySettings.class);

        Log.v("FirebaseAgent", "onSetupComplete");

        if (agent.privacySettings != null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FirebaseAgent.getAppInfo(agent).getActivity());
            final SharedPreferences.Editor editor = prefs.edit();

            // apply() writes the preference in the background instead of blocking this callback.
            editor.putInt("IABTCF_EnableAdvertiserConsentMode", 1).apply();
            agent.privacySettings.addListener(new ConsentUpdateListener(this));
        } else {
            FirebaseAgent.applyConsent(agent);
        }
    }
}
