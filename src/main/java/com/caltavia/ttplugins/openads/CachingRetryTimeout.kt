package com.caltavia.ttplugins.openads

import java.util.TimerTask

/** The retry after a failed load: caches again, on the UI thread. */
class CachingRetryTimeout(private val openAds: TTPOpenAdsImpl) : TimerTask() {
    override fun run() {
        // Timer threads are not the UI thread, so the caching is posted there.
        openAds.mAppInfo.activity.runOnUiThread { openAds.handleCaching("cachingRetry") }
    }
}
