package com.caltavia.ttplugins.core.enums

import org.json.JSONObject

/** How the interstitial manager gets its ads. */
sealed class TTPInterMode {
    class SingleCaching(val key: String) : TTPInterMode()
    class Waterfall(val waterfallArray: List<String>) : TTPInterMode()
    class PreloadCaching(val key: String, val numOfAds: Int) : TTPInterMode()
    /** adUnitIds: ad unit id to CPM, for the floor algorithm at algorithmPath. */
    class FloorAdjusted(val algorithmPath: String, val adUnitIds: JSONObject) : TTPInterMode()
    class Dynamic(val algorithmPath: String) : TTPInterMode()
    /**
     * A single instance with no reason, unlike TTPRvMode.Disabled, so it can be matched with == as
     * well as with is.
     */
    object Disabled : TTPInterMode()
}
