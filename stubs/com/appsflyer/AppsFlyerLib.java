/*
 * Stand-in for the AppsFlyer SDK. The served SDK (af-android-sdk 6.12.2) does not run under
 * Robolectric here: its init reaches the optional store-referrer libraries (Xiaomi GetApps and
 * others), which no registry here serves, and fails with NoClassDefFoundError. Not the SDK: only
 * what this project calls. It keeps the dev key and the started state, and gives each install
 * one AppsFlyer id, kept in the app's preferences.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private int startCount;

    private AppsFlyerLib() {}

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, Object conversionDataListener, Context context) {
        this.devKey = devKey;
        return this;
    }

    /** Starts measuring the app; without a dev key nothing starts. */
    public void start(Context context) {
        if (devKey != null && !devKey.isEmpty()) {
            startCount++;
        }
    }

    /** How many times measuring was started. */
    public int getStartCount() {
        return startCount;
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("AF_INSTALLATION", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getMostSignificantBits());
            prefs.edit().putString("AF_INSTALLATION", uid).apply();
        }
        return uid;
    }

    public String getSdkVersion() {
        // Always this fixed text here. The real SDK returns its version number.
        return "stand-in";
    }
}
