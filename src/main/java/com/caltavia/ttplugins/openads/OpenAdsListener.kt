package com.caltavia.ttplugins.openads

import org.json.JSONObject

/** What the open-ads service tells the game side: the loading screen and the ad's show and close. */
interface OpenAdsListener {
    fun showLoadingScreen()
    /** result: whether the screen was showing and the close should be reported. */
    fun closeLoadingScreen(result: Boolean)
    /**
     * onClosed follows, carrying null revenue data when no ad was shown.
     */
    fun onShown()
    /** ilrdData: the shown ad's revenue data, or null when no ad was shown. */
    fun onClosed(ilrdData: JSONObject?)
}
