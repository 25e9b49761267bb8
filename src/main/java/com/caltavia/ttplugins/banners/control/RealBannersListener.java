/*
 * Relays banner loading events from a RealBannersSource. Load results go to the source's load
 * callback, tagged with LoadSource.REAL. ILRD data goes to the source's IlrdListener when one is
 * set.
 */
package com.caltavia.ttplugins.banners.control;

import android.util.Log;

import com.caltavia.ttplugins.banners.control.interfaces.LoadSource;
import com.caltavia.ttplugins.banners.interfaces.IlrdListener;

import org.json.JSONObject;

public final class RealBannersListener {

    public final RealBannersSource source;

    public RealBannersListener(RealBannersSource source) {
        this.source = source;
    }

    public final void onLoad(boolean success) {
        Log.d("BannersController", "realBannersSource.onLoad:: success = " + success);
        source.loadCallback.onLoad(success, LoadSource.REAL);
    }

    public final void onIlrd(JSONObject ilrdData) {
        Log.d("BannersController", "realBannersSource.onILRD:: ilrdData = " + ilrdData);

        IlrdListener ilrdListener = source.ilrdListener;
        // When no ILRD listener is set, the data is dropped after it is logged.
        if (ilrdListener != null) {
            ilrdListener.onIlrd(ilrdData);
        }
    }
}
