package com.caltavia.ttplugins.core.stopwatch

import android.os.SystemClock
import android.util.Log

/** Named timers: stop returns and logs the milliseconds since the matching start. */
class Stopwatch {
    private val startTimes = HashMap<String, Long>()

    fun start(name: String) {
        // Starting a name that is already running restarts it.
        startTimes[name] = SystemClock.elapsedRealtime()
    }

    fun stop(name: String): Long {
        // Removed on stop, so a second stop, or one with no start, returns -1 and logs nothing.
        val started = startTimes.remove(name) ?: return -1
        val elapsed = SystemClock.elapsedRealtime() - started
        Log.d("Stopwatch", "$name: $elapsed ms")
        return elapsed
    }

    companion object {
        val stopwatchInstance = Stopwatch()
    }
}
