/*
 * Opens a view intent from the given activity and reports whether any app took it.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/** Opens a link, or an app's page in the store, from the activity. */
public class TTPAppLauncher {
    private static final String TAG = "TTPAppLauncher";

    public boolean OpenAppImpl(String store, String appId, String url, Activity activity) {
        String target = url != null && !url.isEmpty() ? url : "market://details?id=" + appId;
        Log.d(TAG, "OpenAppImpl:store=" + store + " target=" + target);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "OpenAppImpl: " + e.getMessage());
            return false;
        }
    }
}
