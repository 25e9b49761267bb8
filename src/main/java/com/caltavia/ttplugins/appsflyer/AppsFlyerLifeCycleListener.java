/*
 * Forwards app lifecycle callbacks to a TTPAppsFlyerImpl: resume events with their session state
 * go to its onResume, and stop events go to its onStop. Other callbacks keep the base class
 * behaviour.
 */
package com.caltavia.ttplugins.appsflyer;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

public final class AppsFlyerLifeCycleListener extends AppLifeCycleOptionalListener {

    public final TTPAppsFlyerImpl impl;

    public AppsFlyerLifeCycleListener(TTPAppsFlyerImpl impl) {
        this.impl = impl;
    }

    @Override
    public final void onResume(TTPSessionMgr.SessionState sessionState) {
        this.impl.onResume(sessionState);
    }

    @Override
    public final void onStop() {
        this.impl.onStop();
    }
}
