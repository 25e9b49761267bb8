/*
 * Builds and holds the suite's services in one class-keyed map. The constructor registers the core
 * ones, sharing one local storage with the session manager and that session manager with the
 * life-cycle manager. start() then adds the plug-in services, each built with the same map, and
 * calls the setup listeners gathered so far. Lookups use the exact class given when adding, so a
 * service registered under its interface must be fetched by that interface, not by its
 * implementation.
 */
package com.caltavia.ttplugins.core;

import android.app.Activity;
import android.util.Log;

import com.caltavia.ttplugins.adsmanager.TTPAdsManagerImpl;
import com.caltavia.ttplugins.analyticsagents.firebase.FirebaseAgent;
import com.caltavia.ttplugins.appsflyer.TTPAppsFlyerImpl;
import com.caltavia.ttplugins.openads.TTPOpenAdsImpl;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.OpenAds;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start of the suite: created by the host's activity with the suite configuration, it creates
 * the core services, then the plug-ins' services, hands each the ServiceMap and finally calls
 * every setup listener.
 */
public class TTPServiceManager {

    private static final String TAG = "TTPServiceManager";

    public static class ServiceMap {
        /**
         * One entry per class: adding again under the same class replaces the earlier service.
         */
        private final Map<Class<?>, Object> mServices = new HashMap<>();
        private final List<TTPSetupListener> mSetupListeners = new ArrayList<>();

        public <T> T getService(Class<T> serviceClass) {
            // Gives null when nothing is registered under serviceClass, since Class.cast passes
            // null through.
            return serviceClass.cast(mServices.get(serviceClass));
        }

        public <T> void addService(Class<T> serviceClass, T service) {
            mServices.put(serviceClass, service);
        }

        public void addSetupListener(TTPSetupListener listener) {
            mSetupListeners.add(listener);
        }
    }

    private final ServiceMap mServiceMap = new ServiceMap();
    private final JSONObject mConfiguration;

    public TTPServiceManager(Activity activity, JSONObject configuration) {
        mConfiguration = configuration;
        TTPLocalStorage localStorage = new TTPLocalStorage(activity);
        TTPSessionMgr sessionMgr = new TTPSessionMgr(localStorage);
        mServiceMap.addService(TTPAppInfo.class, new TTPAppInfo(activity));
        mServiceMap.addService(TTPConfiguration.class, new TTPConfiguration(configuration));
        mServiceMap.addService(TTPLocalStorage.class, localStorage);
        mServiceMap.addService(TTPSessionMgr.class, sessionMgr);
        mServiceMap.addService(TTPAppLifeCycleMgr.class, new TTPAppLifeCycleMgr(sessionMgr));
    }

    public ServiceMap getServiceMap() {
        return mServiceMap;
    }

    /** Creates the plug-ins' services over the core ones (and any the host handed in), then runs setup. */
    public void start() {
        Log.d(TAG, "start");
        TTPEventsFileHandler.getInstance().init(mServiceMap);
        // Order matters: a service that reads another from the map in its constructor finds only
        // the ones added above it, so FirebaseAgent does not yet find AppsFlyer.
        mServiceMap.addService(Analytics.class, new FirebaseAgent(mServiceMap));
        mServiceMap.addService(AppsFlyer.class, new TTPAppsFlyerImpl(mServiceMap));
        mServiceMap.addService(TTPAdsManager.class, new TTPAdsManagerImpl(mServiceMap, mConfiguration));
        mServiceMap.addService(TTPAdProvider.class, new TTPAdProviderImpl(mServiceMap));
        mServiceMap.addService(OpenAds.class, new TTPOpenAdsImpl(mServiceMap, mConfiguration));
        // Iterates over a copy so that a listener which registers another listener during its call
        // does not break the loop; such late listeners are not called in this pass.
        for (TTPSetupListener listener : new ArrayList<>(mServiceMap.mSetupListeners)) {
            listener.onSetupComplete(mServiceMap);
        }
    }
}
