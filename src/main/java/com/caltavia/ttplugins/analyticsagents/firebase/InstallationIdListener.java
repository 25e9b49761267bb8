/*
 * Handles completion of an asynchronous task that yields a FirebaseAgent's installation ID as a
 * String. On success it stores the ID on the agent, forwards it through the agent's Unity
 * messenger holder, and logs a firebaseInstallation event carrying it. On failure it records the
 * installation-ID error code with the shared error center.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.util.Log;

import androidx.annotation.NonNull;

import com.caltavia.ttplugins.core.common.TTPErrorCenter;
import com.caltavia.ttplugins.core.common.TTPErrorCode;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public final class InstallationIdListener implements OnCompleteListener<String> {

    public final FirebaseAgent agent;

    public InstallationIdListener(FirebaseAgent agent) {
        this.agent = agent;
    }

    @Override
    public final void onComplete(@NonNull Task<String> task) {
        if (task.isSuccessful()) {
            Log.d("FirebaseAgent", "Installation ID: " + task.getResult());

            agent.installationId = task.getResult();
            agent.unityMessengerHolder.sendInstallationId(agent.installationId);

            JSONObject installationIdPayload = new JSONObject();
            try {
                installationIdPayload.put("installationId", task.getResult());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            agent.logEvent("firebaseInstallation", installationIdPayload, false, false);
        } else {
            Log.d("FirebaseAgent", "Unable to get Installation ID");
            TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.Firebase_Error_Installation_Id);
        }
    }
}
