package com.caltavia.ttplugins.core.common;

import android.app.Activity;

/** The host activity and what the services read from it. */
public class TTPAppInfo {
    private final Activity mActivity;

    public TTPAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * The package name serves as the app id.
     */
    public String getAppId() {
        return mActivity.getPackageName();
    }

    public String getCacheDir() {
        return new TTPFileUtils().getCacheDir(mActivity);
    }
}
