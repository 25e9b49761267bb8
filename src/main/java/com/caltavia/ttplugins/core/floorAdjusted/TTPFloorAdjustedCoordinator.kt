package com.caltavia.ttplugins.core.floorAdjusted

import org.json.JSONObject

/**
 * Gives the floor-adjusted mode its next ad unit: the algorithm's nextAdUnit(adUnitIds, history)
 * over this ad type's history, as {adUnit, calculatedCPM, adUnitCPM}, or null when the units ran
 * out. The answer reaches the callback on the main thread.
 */
class TTPFloorAdjustedCoordinator(
    private var config: TTPFloorAdjustedConfiguration,
    private val collector: TTPAdHistoryCollector
) {
    fun updateConfig(config: TTPFloorAdjustedConfiguration) {
        this.config = config
    }

    fun next(callback: (JSONObject?) -> Unit) {
        // The config is read once, so an updateConfig during a call leaves that call on the old
        // configuration.
        val current = config
        TTPFloorAlgorithm(current.algorithmPath).callOverHistory("nextAdUnit", current.adUnitIds.toString(), collector, current.adType) {
            // The algorithm must return an object or null; other JSON makes the JSONObject
            // constructor throw.
            callback(it?.let { result -> JSONObject(result) })
        }
    }
}
