package com.caltavia.ttplugins.openads

import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener

/**
 * Follows the app into the background and back: each resume tries to show an ad, then caches if
 * caching was put off while in the background.
 */
class AppLifeCycleListener(private val openAds: TTPOpenAdsImpl) : AppLifeCycleOptionalListener() {
    override fun onStart(savedState: android.os.Bundle?) {
        openAds.mOnStartCalled = true
    }

    override fun onResume(sessionState: TTPSessionMgr.SessionState) {
        openAds.mApplicationInBG = false
        // The show attempt comes before any deferred caching.
        openAds.tryToShow(sessionState)
        if (openAds.mShouldCacheNewAd) {
            // Reset before caching so each deferral is acted on only once.
            openAds.mShouldCacheNewAd = false
            openAds.handleCaching("onResume")
        }
    }

    override fun onPaused() {
        openAds.mApplicationInBG = true
    }

    override fun onStop() {
        // The next onStart sets this flag again.
        openAds.mOnStartCalled = false
        openAds.mApplicationInBG = true
    }
}
