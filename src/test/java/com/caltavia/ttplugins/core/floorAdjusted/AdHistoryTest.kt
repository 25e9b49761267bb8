/*
 * Checks the ad history store and the floor-adjusted coordinator under Robolectric: the DAO on an
 * in-memory Room database for update, ordering and pruning, then a small JavaScript floor
 * algorithm that TTPFloorAdjustedCoordinator runs over the history TTPAdHistoryCollector tracks,
 * moving one ad unit further per recorded request.
 */
package com.caltavia.ttplugins.core.floorAdjusted

import android.app.Activity
import android.os.Looper
import androidx.room.Room
import com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryDB
import com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryRecord
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdHistoryTest {
    /**
     * Sets only id, ad type, session, time and ad unit key; every other field is null, so a later
     * copy can name exactly what an update changes.
     */
    private fun record(id: Long, adType: Int, session: Long, time: Long, key: String?) =
        AdHistoryRecord(id, adType, session, time, null, null, key, null, null, null, null)

    @Test
    fun daoUpdatesDeletesOldestAndOrdersBySessionThenTime() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AdHistoryDB::class.java)
            .allowMainThreadQueries().build()
        val dao = db.adHistoryDao()
        assertNull(dao.getMaxId())
        dao.insert(record(1, 1, 2, 10, "a"))
        dao.insert(record(2, 1, 1, 30, "b"))
        dao.insert(record(3, 1, 1, 20, "a"))
        dao.insert(record(4, 2, 1, 5, "a"))

        // No row has id 99, so nothing changes.
        dao.updateResponse(99, true, 1.0, "admob", 40)
        // Ascending by session, then time: id 3 (session 1, time 20), id 2 (session 1, time 30),
        // id 1 (session 2, time 10); id 4 is type 2 and is left out.
        assertEquals(listOf(3L, 2L, 1L), dao.getRecordsByType(1).map { it.id })
        assertEquals(listOf(3L, 1L), dao.getRecordsByTypeAndKey(1, "a").map { it.id })
        dao.updateResponse(3, true, 2.5, "admob", 40)
        assertEquals(record(3, 1, 1, 20, "a").copy(responseFilled = true, responseEcpm = 2.5,
            responseAdNetwork = "admob", responseTimestamp = 40), dao.getRecordsByType(1).first())

        // The argument counts rows to drop: 0 drops none, and 2 drops the lowest ids, 1 and 2,
        // whatever their time.
        dao.deleteOldest(0)
        assertEquals(4, dao.getCount())
        dao.deleteOldest(2)
        assertEquals(listOf(3L, 4L), (dao.getRecordsByType(1) + dao.getRecordsByType(2)).map { it.id })
        assertEquals(4L, dao.getMaxId())
        db.close()
    }

    @Test
    fun coordinatorWalksTheAlgorithmsUnitsOverTheTrackedHistory() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sessions = TTPServiceManager(activity, JSONObject()).serviceMap.getService(TTPSessionMgr::class.java)!!
        // Rows with an ad unit key count as tried units; it returns the next key of ids, in order,
        // at twice its CPM, or null once all are tried. With high 5.0 and low 1.0 that is high at
        // 10.0, then low at 2.0, then null.
        val algorithm = File(activity.filesDir, "floor.js").apply {
            writeText("""
                function nextAdUnit(ids, history) {
                  var tried = history.filter(function (r) { return r.requestAdUnitKey != null; }).length;
                  var keys = Object.keys(ids);
                  return tried < keys.length ? {adUnit: keys[tried], calculatedCPM: ids[keys[tried]] * 2, adUnitCPM: ids[keys[tried]]} : null;
                }
            """.trimIndent())
        }
        val collector = TTPAdHistoryCollector(activity, sessions, maxRecords = 10)
        val coordinator = TTPFloorAdjustedCoordinator(TTPFloorAdjustedConfiguration(algorithm.path,
            JSONObject().put("high", 5.0).put("low", 1.0), TTPAdType.INTERSTITIALS), collector)

        // Polls up to 5 seconds for the asynchronous answer, idling the main looper between
        // sleeps; a timeout also gives null.
        fun next(): JSONObject? {
            var answer: JSONObject? = null
            var answered = false
            coordinator.next { answer = it; answered = true }
            val deadline = System.currentTimeMillis() + 5000
            while (!answered && System.currentTimeMillis() < deadline) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            return answer
        }

        val first = next()!!
        assertEquals("high", first.getString("adUnit"))
        assertEquals(10.0, first.getDouble("calculatedCPM"), 0.0)
        // Recording a request is what advances the algorithm; its response marks it unfilled,
        // which is read back at the end.
        val id = collector.trackAdRequest(TTPAdType.INTERSTITIALS, 10.0, 5.0, "high")
        collector.trackAdResponse(id, false, null, null)
        assertEquals("low", next()!!.getString("adUnit"))
        assertEquals(id + 1, collector.trackAdRequest(TTPAdType.INTERSTITIALS, 2.0, 1.0, "low"))
        assertNull(next())
        val rows = runBlocking { collector.history(TTPAdType.INTERSTITIALS) }
        assertEquals(listOf("high", "low"), rows.map { it.requestAdUnitKey })
        assertEquals(false, rows[0].responseFilled)
    }
}
