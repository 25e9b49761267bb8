package com.caltavia.ttplugins.core.floorAdjusted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Gives the dynamic mode each floor unit's floor: the algorithm's floorForAdUnit(adUnit, history)
 * over this ad type's history, a CPM or null. The answer reaches the callback on the main thread.
 */
class TTPDynamicModeCoordinator(
    private val config: TTPFloorAdjustedConfiguration,
    private val collector: TTPAdHistoryCollector
) {
    private val scope = CoroutineScope(Dispatchers.IO)

    fun getFloorForAdUnit(adUnit: String, callback: (Double?) -> Unit) {
        scope.launch {
            val history = TTPFloorAlgorithm.historyJson(collector.history(config.adType))
            val floor = TTPFloorAlgorithm(config.algorithmPath).call("floorForAdUnit", JSONObject.quote(adUnit), history)
            withContext(Dispatchers.Main) { callback(floor?.toDoubleOrNull()) }
        }
    }
}
