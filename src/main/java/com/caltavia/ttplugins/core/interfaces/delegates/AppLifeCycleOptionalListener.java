/*
 * Gives each lifecycle callback an empty body, with onBackPressed and onActivityResult answering
 * false, so a subclass that leaves those two alone always answers false; the open-ads
 * AppLifeCycleListener, for one, overrides only onStart, onResume, onPaused and onStop.
 */
package com.caltavia.ttplugins.core.interfaces.delegates;

import android.content.Intent;
import android.os.Bundle;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPSessionMgr;

/** A lifecycle listener whose callbacks all do nothing, for listeners that need only some. */
public abstract class AppLifeCycleOptionalListener implements TTPAppLifeCycleMgr.Listener {
    @Override public void onStart(Bundle savedState) {}
    @Override public void onResume(TTPSessionMgr.SessionState sessionState) {}
    @Override public boolean onBackPressed() { return false; }
    @Override public void onPaused() {}
    @Override public void onDestroy() {}
    @Override public void onStop() {}
    @Override public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }
}
