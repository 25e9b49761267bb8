package com.caltavia.ttplugins.core.floorAdjusted

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.json.JSONObject

/** The floor algorithm's file, the ad units it picks from and the ad type it serves. */
class TTPFloorAdjustedConfiguration(
    val algorithmPath: String,
    val adUnitIds: JSONObject,
    val adType: TTPAdType
)
