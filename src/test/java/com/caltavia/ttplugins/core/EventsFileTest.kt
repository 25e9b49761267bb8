/*
 * Checks the events file handler that exportLogEvent turns on. Events written for any agent are
 * appended asynchronously to a log under the external cache directory, or under the cache
 * directory if there is none. They can be read back filtered by agent and event name. A Send Logs
 * button shares the file through a chooser intent that carries a content URI.
 */
package com.caltavia.ttplugins.core

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventsFileTest {
    /**
     * Returns the first Button anywhere in the tree, whatever its text.
     */
    private fun findButton(view: View): Button? = when (view) {
        is Button -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun exportedEventsAreQueuedToTheLogFileAndSharedByTheSendLogsButton() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = JSONObject().put("additionalConfig", JSONObject().put("exportLogEvent", true))
        TTPServiceManager(activity, config).start()
        val handler = TTPEventsFileHandler.getInstance()

        handler.writeEvent("levelUp", TTPEventsFileHandler.AGENT_FIREBASE, JSONObject().put("level", 3))
        // Parameters can be passed as a JSONObject or a Map; this AppsFlyer entry is left out by
        // the Firebase filter below, so only level 3 comes back.
        handler.writeEvent("levelUp", TTPEventsFileHandler.AGENT_APPS_FLYER, mapOf<String, Any>("level" to 4))
        val log = java.io.File(activity.externalCacheDir ?: activity.cacheDir, "ttp/analytics/ttp-analytics-events.log")
        val deadline = System.currentTimeMillis() + 5000
        // Writes finish later, so the test polls for up to 5 s until both lines are in the file.
        while ((!log.exists() || log.readLines().size < 2) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val events = JSONObject(handler.getEventsFromLogFile("Firebase", "levelUp")).getJSONArray("events")
        assertEquals(1, events.length())
        assertEquals(3, events.getJSONObject(0).getJSONObject("eventParams").getInt("level"))

        // Draining the main looper lets the button be attached before the search.
        shadowOf(Looper.getMainLooper()).idle()
        val button = findButton(activity.window.decorView)
        assertNotNull(button)
        assertEquals("Send Logs", button!!.text.toString())
        button.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream is a content URI from the host's file provider, not a raw file path.
        assertEquals("com.caltavia.ttplugins.host.clik.fileprovider", stream.authority)

        // An emptied log file gives an empty list.
        log.writeText("")
        // An empty file gives an empty events array, not an error.
        assertEquals(0, JSONObject(handler.getEventsFromLogFile("Firebase", "levelUp")).getJSONArray("events").length())
    }
}
