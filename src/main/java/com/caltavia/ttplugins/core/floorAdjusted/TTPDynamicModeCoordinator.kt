package com.caltavia.ttplugins.core.floorAdjusted

import org.json.JSONObject

/**
 * Gives the dynamic mode each floor unit's floor: the algorithm's floorForAdUnit(adUnit, history)
 * over this ad type's history, a CPM or null. The answer reaches the callback on the main thread.
 */
class TTPDynamicModeCoordinator(
    private val config: TTPFloorAdjustedConfiguration,
    private val collector: TTPAdHistoryCollector
) {
    fun getFloorForAdUnit(adUnit: String, callback: (Double?) -> Unit) {
        // The unit is quoted as a JSON string, so JSON.parse in the script yields the plain
        // string.
        TTPFloorAlgorithm(config.algorithmPath).callOverHistory("floorForAdUnit", JSONObject.quote(adUnit), collector, config.adType) {
            // A non-numeric result gives null. "1.5" gives 1.5.
            callback(it?.toDoubleOrNull())
        }
    }
}
