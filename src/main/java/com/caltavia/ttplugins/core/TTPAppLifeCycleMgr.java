/*
 * Fans the host activity's lifecycle calls out to the registered listeners in registration order.
 * Resume and pause go through the session manager first, and resume passes the resulting state to
 * every listener.
 */
package com.caltavia.ttplugins.core;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the host activity's lifecycle and hands it to the registered listeners, with the
 * session state on resume.
 */
public class TTPAppLifeCycleMgr {

    public interface Listener {
        void onStart(Bundle savedState);

        void onResume(TTPSessionMgr.SessionState sessionState);

        boolean onBackPressed();

        void onPaused();

        void onDestroy();

        void onStop();

        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private final List<Listener> mListeners = new ArrayList<>();
    private final TTPSessionMgr mSessionMgr;

    public TTPAppLifeCycleMgr(TTPSessionMgr sessionMgr) {
        mSessionMgr = sessionMgr;
    }

    public void register(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Each dispatch walks a copy, so a listener that registers another during a call avoids a
     * ConcurrentModificationException; the new listener gets only later events.
     */
    private List<Listener> listeners() {
        return new ArrayList<>(mListeners);
    }

    public void onStart(Bundle savedState) {
        for (Listener listener : listeners()) listener.onStart(savedState);
    }

    public void onResume() {
        // The state is computed once before dispatch, so all listeners see the same state.
        TTPSessionMgr.SessionState state = mSessionMgr.onResume();
        for (Listener listener : listeners()) listener.onResume(state);
    }

    public void onPause() {
        mSessionMgr.onPause();
        for (Listener listener : listeners()) listener.onPaused();
    }

    public void onStop() {
        for (Listener listener : listeners()) listener.onStop();
    }

    public void onDestroy() {
        for (Listener listener : listeners()) listener.onDestroy();
    }

    /** True when a listener consumed the back press. */
    public boolean onBackPressed() {
        boolean consumed = false;
        // |= does not short-circuit, so every listener hears the back press even after one has
        // consumed it.
        for (Listener listener : listeners()) consumed |= listener.onBackPressed();
        return consumed;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean consumed = false;
        for (Listener listener : listeners()) consumed |= listener.onActivityResult(requestCode, resultCode, data);
        return consumed;
    }
}
