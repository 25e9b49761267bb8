/*
 * Implements the suite's Analytics service on Firebase Analytics. The constructor takes the app
 * info and Unity messenger from the service map and obtains the FirebaseAnalytics instance. It
 * registers a setup listener holding this agent, initialises the default FirebaseApp when none
 * exists, and requests the installation id with a listener that also holds the agent. Each logged
 * event goes both to Firebase, converted to a Bundle, and to the shared events file under the
 * Firebase agent name. Consent is set all-or-nothing from the privacy service.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.os.Bundle;
import android.util.Log;

import com.caltavia.ttplugins.analyticsagents.firebase.unity.UnityMessengerHolder;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Firebase agent: the suite's Analytics service. Events go to Firebase Analytics and to the
 * events file; the installation id is fetched at start, and consent is applied at setup.
 */
public class FirebaseAgent implements Analytics, TTPService {

    private static final String TAG = "FirebaseAgent";

    public String installationId;
    public final UnityMessengerHolder unityMessengerHolder;
    /**
     * None of these is set inside this class; privacySettings stays null, and applyConsent then
     * grants consent, until code outside assigns it.
     */
    public boolean setupComplete;
    public AppsFlyer appsFlyer;
    public PrivacySettings privacySettings;

    private final TTPAppInfo mAppInfo;
    private final FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAgent(TTPServiceManager.ServiceMap services) {
        mAppInfo = services.getService(TTPAppInfo.class);
        unityMessengerHolder = new UnityMessengerHolder(services.getService(TTPUnityMessenger.class));
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mAppInfo.getActivity());
        services.addSetupListener(new SetupCompleteListener(this));
        if (FirebaseApp.getApps(mAppInfo.getActivity()).isEmpty()) {
            FirebaseApp.initializeApp(mAppInfo.getActivity());
        }
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new InstallationIdListener(this));
    }

    /**
     * A static accessor that gives code outside the class the private app info.
     */
    public static TTPAppInfo getAppInfo(FirebaseAgent agent) {
        return agent.mAppInfo;
    }

    /** Grants every consent type when there is no privacy service or it reports consent, else denies them. */
    public static void applyConsent(FirebaseAgent agent) {
        PrivacySettings privacy = agent.privacySettings;
        // A missing privacy service counts as consent; otherwise the service judges its own
        // current consent value.
        boolean granted = privacy == null || privacy.gotConsent(privacy.getConsent());
        Log.v(TAG, "applyConsent: granted=" + granted);
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        // Every consent type gets the same status, so consent is either all granted or all denied.
        for (FirebaseAnalytics.ConsentType type : FirebaseAnalytics.ConsentType.values()) {
            consent.put(type, granted ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        }
        agent.mFirebaseAnalytics.setConsent(consent);
    }

    /** Logs to Firebase Analytics and to the events file; Firebase has no timed events. */
    public void logEvent(String eventName, JSONObject params, boolean timed, boolean ttpInternal) {
        // Null params become an empty object, so the event is still logged, with an empty bundle.
        JSONObject eventParams = params != null ? params : new JSONObject();
        Log.d(TAG, "logEvent: " + eventName + " " + eventParams + " timed=" + timed + " internal=" + ttpInternal);
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = eventParams.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = eventParams.opt(key);
            // Integer-like numbers go in as longs, Double or Float as doubles, and anything else
            // as its string: 3 gives a long, 2.5 a double and true the string "true". A
            // BigDecimal, being neither Double nor Float, is truncated to a long.
            if (value instanceof Number && !(value instanceof Double || value instanceof Float)) {
                bundle.putLong(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        mFirebaseAnalytics.logEvent(eventName, bundle);
        // The events file gets the JSON parameters as given, not the converted bundle.
        TTPEventsFileHandler.getInstance().writeEvent(eventName, TTPEventsFileHandler.AGENT_FIREBASE, eventParams);
    }

    /** targets picks among the suite's analytics back-ends; Firebase is the one here. */
    @Override
    public void logEvent(long targets, String eventName, JSONObject params, boolean timed) {
        // targets is ignored because Firebase is the only back-end here; the two overloads differ
        // only in whether ttpInternal is passed, which defaults to false.
        logEvent(eventName, params, timed, false);
    }

    @Override
    public void logEvent(long targets, String eventName, JSONObject params, boolean timed, boolean ttpInternal) {
        logEvent(eventName, params, timed, ttpInternal);
    }

    @Override
    public String getServiceVersion() {
        return "firebase-installations 18.0.0";
    }
}
