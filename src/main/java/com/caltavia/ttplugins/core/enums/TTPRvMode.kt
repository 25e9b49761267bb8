package com.caltavia.ttplugins.core.enums

import org.json.JSONObject

/** How the rewarded manager gets its ads. */
sealed class TTPRvMode {
    class SingleCaching(val key: String) : TTPRvMode()
    class Waterfall(val waterfallArray: List<String>) : TTPRvMode()
    class PreloadCaching(val key: String, val numOfAds: Int) : TTPRvMode()
    /** adUnitIds: ad unit id to CPM, for the floor algorithm at algorithmPath. */
    class FloorAdjusted(val algorithmPath: String, val adUnitIds: JSONObject) : TTPRvMode()
    class Dynamic(val algorithmPath: String) : TTPRvMode()
    /**
     * A class carrying a reason, so each disabled state is a new instance. Match it with is, not
     * ==.
     */
    class Disabled(val reason: String) : TTPRvMode()
}
