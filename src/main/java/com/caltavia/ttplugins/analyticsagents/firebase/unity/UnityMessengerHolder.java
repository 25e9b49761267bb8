/*
 * Wraps an optional Unity messenger and sends the installation ID to Unity as an
 * OnReceivedInstallationId message whose payload is a JSON object with a single installationId
 * field.
 */
package com.caltavia.ttplugins.analyticsagents.firebase.unity;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public final class UnityMessengerHolder {

    public final TTPUnityMessenger messenger;

    public UnityMessengerHolder(TTPUnityMessenger messenger) {
        this.messenger = messenger;
    }

    public void sendInstallationId(String installationId) {
        // A null messenger makes the send a silent no-op.
        if (messenger != null) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("installationId", installationId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            messenger.unitySendMessage("OnReceivedInstallationId", payload.toString());
        }
    }
}
