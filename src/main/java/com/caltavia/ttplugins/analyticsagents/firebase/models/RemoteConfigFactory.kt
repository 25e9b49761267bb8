/*
 * Turns a remote config into FeatureConfig objects by downloading every fileConfig_ entry
 * concurrently through FileConfigDownloader. Each matching key whose value is a JSON object starts
 * one async task in the caller's scope. All tasks are awaited, and any failure fails the whole
 * result. On success, files staged in a download cache folder are copied into featureFiles under
 * the app's files directory, and the cache is then deleted. The copy and delete run while
 * FileConfigDownloader.lock is held.
 */
package com.caltavia.ttplugins.analyticsagents.firebase.models

import android.app.Activity
import android.content.Context
import android.util.Log
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import com.caltavia.ttplugins.core.interfaces.TTPILocalStorage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

object RemoteConfigFactory {

    private const val TAG = "RemoteConfigFactory"

    suspend fun createFileConfigs(
        config: JSONObject,
        activity: Activity,
        storage: TTPILocalStorage,
        factory: TTPHttpConnectorFactory,
        scope: CoroutineScope
    ): Result<List<FeatureConfig>> {
        Log.d(TAG, "createFileConfigs: start download")
        val deferredTasks = config.keys().asSequence()
            .filter(::isFileConfigKey)
            .mapNotNull { downloadFileConfig(scope, config, activity, storage, factory, it) }
            .toList()

        // Throws CancellationException if the scope was cancelled while the tasks were being
        // started.
        scope.ensureActive()

        Log.d(TAG, "createFileConfigs:: files downloaded, ctx is still active.")

        val results = deferredTasks.awaitAll()

        // Checks again after awaiting, so a cancelled scope never applies the cache.
        scope.ensureActive()

        // When several downloads fail, the exception from the last failure in key order is
        // returned. A failure that has no exception gets a generic one.
        if (results.any { it.second.isFailure }) {
            return Result.failure(
                results.lastOrNull { it.second.isFailure }?.second?.exceptionOrNull()
                    ?: Exception("Download error occurred")
            )
        }

        val filesDir = File("${activity.filesDir.path}${File.separator}featureFiles")
        if (!filesDir.exists()) {
            filesDir.mkdirs()
        }

        synchronized(FileConfigDownloader.lock) {
            // The cache folder is created if it is absent, so the missing-folder branch below is
            // taken only when mkdirs fails.
            val folder = "${activity.filesDir.path}${File.separator}downloadCache36738814"

            val cacheDir = File(folder)
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }

            val cacheFolder = File(folder)
            if (!cacheFolder.exists()) {
                Log.d("FilesConfigDownloader", "applyCache: cache dir doesn't exist, nothing to apply")
            } else {
                // Files in featureFiles with the same names are overwritten. The cache is then
                // deleted so the same files are not applied again.
                cacheFolder.copyRecursively(filesDir, true)
                cacheFolder.deleteRecursively()
            }
        }

        // A successful download that returns null produces a FeatureConfig built from an empty
        // object.
        return Result.success(
            results.map { (featureName, result) ->
                FeatureConfig(
                    featureName, result.getOrNull() ?: JSONObject()
                )
            }
        )
    }

    private fun isFileConfigKey(it: String): Boolean {
        return it.startsWith("fileConfig_")
    }

    private fun downloadFileConfig(
        scope: CoroutineScope,
        config: JSONObject,
        context: Context,
        storage: TTPILocalStorage,
        factory: TTPHttpConnectorFactory,
        featureName: String
    ): Deferred<Pair<String, Result<JSONObject?>>>? {
        scope.ensureActive()
        // A key whose value is not a JSON object is skipped and is not counted as a failure.
        val featureConfig = config.optJSONObject(featureName) ?: return null

        // Because the task belongs to the caller's scope, cancelling that scope cancels any
        // downloads still pending.
        return scope.async {
            scope.ensureActive()
            featureName to FileConfigDownloader.download(featureConfig, context, storage, factory)
        }
    }
}
