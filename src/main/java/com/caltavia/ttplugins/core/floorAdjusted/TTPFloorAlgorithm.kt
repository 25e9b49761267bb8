package com.caltavia.ttplugins.core.floorAdjusted

import android.util.Log
import com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryRecord
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import java.io.File

/**
 * The floor algorithm: the JavaScript file at [path], run with Rhino. Each call passes JSON
 * arguments, parsed in the script, and returns the function's result as JSON text, or null when
 * the function gives null or undefined, or the file or the call fails.
 */
internal class TTPFloorAlgorithm(private val path: String) {

    fun exists(): Boolean = File(path).isFile

    fun call(function: String, vararg jsonArgs: String): String? {
        // Context.enter binds a Rhino context to this thread, and the exit in finally must run on
        // the same thread.
        val cx = Context.enter()
        try {
            // -1 makes Rhino interpret the script instead of generating JVM bytecode, which
            // Android cannot load.
            cx.optimizationLevel = -1
            val scope = cx.initStandardObjects()
            // The file is read and run again on every call in a fresh scope, so no script state
            // carries over between calls.
            cx.evaluateString(scope, File(path).readText(), path, 1, null)
            // Arguments are handed over as string properties arg0, arg1, and so on, and parsed in
            // the script rather than pasted into the source. Two args give
            // "JSON.parse(arg0),JSON.parse(arg1)".
            jsonArgs.forEachIndexed { i, arg -> ScriptableObject.putProperty(scope, "arg$i", arg) }
            val args = jsonArgs.indices.joinToString(",") { "JSON.parse(arg$it)" }
            val result = cx.evaluateString(scope, "JSON.stringify($function($args))", function, 1, null)
            // JSON.stringify gives undefined, not a String, for undefined, and "null" for null.
            // Both end as null.
            return (result as? String)?.takeIf { it != "null" }
        } catch (e: Exception) {
            Log.e(TAG, "$function failed: ${e.message}")
            return null
        } finally {
            Context.exit()
        }
    }

    /**
     * Calls function(firstArg, history) on an IO thread, history being [adType]'s rows in
     * [collector]; [done] gets the answer on the main thread.
     */
    fun callOverHistory(function: String, firstArg: String, collector: TTPAdHistoryCollector, adType: TTPAdType, done: (String?) -> Unit) {
        scope.launch {
            // Reading the history waits behind the collector's earlier writes, so it holds every
            // row tracked before this call.
            val result = call(function, firstArg, historyJson(collector.history(adType)))
            withContext(Dispatchers.Main) { done(result) }
        }
    }

    companion object {
        private const val TAG = "TTPFloorAlgorithm"
        /**
         * One shared scope for all algorithm calls, never cancelled.
         */
        private val scope = CoroutineScope(Dispatchers.IO)

        fun historyJson(history: List<AdHistoryRecord>): String = JSONArray(history.map {
            JSONObject().put("id", it.id).put("adType", it.adType).put("sessionNumber", it.sessionNumber)
                .put("timestamp", it.timestamp).put("requestCalculatedCpm", it.requestCalculatedCpm)
                .put("requestAdUnitCpm", it.requestAdUnitCpm).put("requestAdUnitKey", it.requestAdUnitKey)
                .put("responseFilled", it.responseFilled).put("responseEcpm", it.responseEcpm)
                .put("responseAdNetwork", it.responseAdNetwork).put("responseTimestamp", it.responseTimestamp)
        }).toString()
    }
}
