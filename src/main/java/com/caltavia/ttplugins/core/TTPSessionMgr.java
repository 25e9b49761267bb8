package com.caltavia.ttplugins.core;

import android.os.SystemClock;

import com.caltavia.ttplugins.core.common.TTPLocalStorage;

/**
 * Counts sessions in local storage. A resume starts a new session when it is the first since the
 * process started or follows a background stay longer than {@link #SESSION_TIMEOUT_MS}.
 */
public class TTPSessionMgr {

    public enum SessionState { NEW_SESSION, RESUME }

    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    public static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000L;
    private static final String SESSION_NUMBER_KEY = "TTPSessionNumber";

    private final TTPLocalStorage mLocalStorage;
    /**
     * -1 means no pause since the process started, so the first resume always opens a new session.
     */
    private long mPausedAt = -1;

    public TTPSessionMgr(TTPLocalStorage localStorage) {
        mLocalStorage = localStorage;
    }

    public static boolean isNewSession(SessionState sessionState) {
        return sessionState == SessionState.NEW_SESSION;
    }

    public int getSessionNumber() {
        return mLocalStorage.getInt(SESSION_NUMBER_KEY, 0);
    }

    public boolean isFirstSession() {
        // This is true at 0, before any resume has been counted, as well as at 1.
        return getSessionNumber() <= 1;
    }

    SessionState onResume() {
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes.
        boolean newSession = mPausedAt < 0 || SystemClock.elapsedRealtime() - mPausedAt > SESSION_TIMEOUT_MS;
        if (!newSession) {
            return SessionState.RESUME;
        }
        // The stored count starts at 0, so the first new session stores 1.
        mLocalStorage.setInt(SESSION_NUMBER_KEY, getSessionNumber() + 1);
        return SessionState.NEW_SESSION;
    }

    void onPause() {
        mPausedAt = SystemClock.elapsedRealtime();
    }
}
