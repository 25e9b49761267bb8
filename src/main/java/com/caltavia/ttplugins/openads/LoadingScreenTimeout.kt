package com.caltavia.ttplugins.openads

import java.util.TimerTask

/** Ends the wait for an ad behind the loading screen, on the UI thread. */
class LoadingScreenTimeout(private val openAds: TTPOpenAdsImpl) : TimerTask() {
    override fun run() {
        // Fired on the timer's thread, while screen changes belong on the UI thread.
        openAds.mAppInfo.activity.runOnUiThread { openAds.stopShowingLoadingScreen("timeout") }
    }
}
