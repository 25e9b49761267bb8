/*
 * Wraps one private preferences file named TTPLocalStorage, and every instance reads and writes
 * that same file. Missing keys give null for strings and the caller's default for other types.
 */
package com.caltavia.ttplugins.core.common;

import android.content.Context;
import android.content.SharedPreferences;

/** Key-value storage kept across runs, in the app's SharedPreferences. */
public class TTPLocalStorage {
    private final SharedPreferences mPrefs;

    public TTPLocalStorage(Context context) {
        mPrefs = context.getSharedPreferences("TTPLocalStorage", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return mPrefs.getString(key, null);
    }

    public void setString(String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after sees the new value; the other setters work the same way.
        mPrefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return mPrefs.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public void delete(String key) {
        mPrefs.edit().remove(key).apply();
    }
}
