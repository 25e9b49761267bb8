package com.caltavia.ttplugins.appsflyer;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;

/**
 * The AppsFlyer agent over the AppsFlyer SDK: initialised with the dev key of the "appsflyer"
 * configuration section, started on resume, and started again on the first resume after a stop.
 */
public class TTPAppsFlyerImpl implements AppsFlyer, TTPService {

    private static final String TAG = "TTPAppsFlyerImpl";

    private final Activity mActivity;
    private boolean mStarted;

    public TTPAppsFlyerImpl(TTPServiceManager.ServiceMap services) {
        mActivity = services.getService(TTPAppInfo.class).getActivity();
        String devKey = services.getService(TTPConfiguration.class).getConfiguration("appsflyer").optString("devKey");
        // No conversion listener is passed, so no conversion data is delivered here.
        AppsFlyerLib.getInstance().init(devKey, null, mActivity.getApplicationContext());
        services.getService(TTPAppLifeCycleMgr.class).register(new AppsFlyerLifeCycleListener(this));
    }

    void onResume(TTPSessionMgr.SessionState sessionState) {
        // The SDK starts once per start cycle. A pause alone keeps the flag; only onStop clears
        // it, so the next resume starts again.
        if (!mStarted) {
            Log.d(TAG, "start: " + sessionState);
            AppsFlyerLib.getInstance().start(mActivity);
            mStarted = true;
        }
    }

    void onStop() {
        Log.d(TAG, "onStop");
        mStarted = false;
    }

    @Override
    public String getAppsflyerId() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity);
    }

    /** True when the Adjust SDK is in the app, so revenue is attributed to Adjust. */
    @Override
    public boolean isAdjustIncluded() {
        try {
            // Only the presence of the class is checked; the Adjust SDK is not called.
            Class.forName("com.adjust.sdk.Adjust");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public String getServiceVersion() {
        return AppsFlyerLib.getInstance().getSdkVersion();
    }
}
