package com.caltavia.ttplugins.core.floorAdjusted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
    private val scope = CoroutineScope(Dispatchers.IO)

    fun updateConfig(config: TTPFloorAdjustedConfiguration) {
        this.config = config
    }

    fun next(callback: (JSONObject?) -> Unit) {
        val current = config
        scope.launch {
            val history = TTPFloorAlgorithm.historyJson(collector.history(current.adType))
            val result = TTPFloorAlgorithm(current.algorithmPath).call("nextAdUnit", current.adUnitIds.toString(), history)
            withContext(Dispatchers.Main) { callback(result?.let { JSONObject(it) }) }
        }
    }
}
