package com.caltavia.ttplugins.core.floorAdjusted

import android.content.Context
import androidx.room.Room
import com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryDB
import com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryRecord
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Records the floor-adjusted ad requests and responses in the ad history database. Ids are given
 * at once (the next after the largest); the writes and reads start in call order on one thread and
 * each holds the lock until it is done, so a read sees every row tracked before it. The history
 * keeps at most [maxRecords] rows.
 */
class TTPAdHistoryCollector(
    context: Context,
    private val sessionMgr: TTPSessionMgr,
    private val maxRecords: Int = 1000
) {
    /**
     * One thread runs every launched write and read in launch order. A row's insert therefore
     * finishes before its response update.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(dispatcher)
    private val lock = Mutex()
    private val dao = Room.databaseBuilder(context, AdHistoryDB::class.java, DB_NAME).build().adHistoryDao()
    /**
     * The constructor blocks the calling thread until the largest id is read. An empty table gives
     * 0, so the first id is 1.
     */
    private val lastId = AtomicLong(runBlocking(dispatcher) { dao.getMaxId() ?: 0L })

    /** A request with the calculated and ad-unit CPMs the floor algorithm gave; returns its row id. */
    fun trackAdRequest(adType: TTPAdType, calculatedCpm: Double?, adUnitCpm: Double?, adUnitKey: String?): Long =
        insert(adType, null, calculatedCpm, adUnitCpm, adUnitKey)

    fun trackAdResponse(id: Long, filled: Boolean, ecpm: Number?, adNetwork: String?) {
        val now = System.currentTimeMillis()
        // The time is taken at the call, not when the write runs.
        scope.launch { lock.withLock { dao.updateResponse(id, filled, ecpm?.toDouble(), adNetwork, now) } }
    }

    /**
     * A sentinel row: no CPMs and no fill, answered at once. It marks that the ad units ran out,
     * or that the algorithm gave no floor for [adUnitKey].
     */
    fun trackSentinelData(adType: TTPAdType, adUnitKey: String? = null) {
        val id = insert(adType, null, null, null, adUnitKey)
        // The update is launched after the insert on the same thread, so it finds the row.
        trackAdResponse(id, false, null, null)
    }

    /** This ad type's rows, oldest first. */
    suspend fun history(adType: TTPAdType): List<AdHistoryRecord> =
        withContext(dispatcher) { lock.withLock { dao.getRecordsByType(adType.value) } }

    internal fun insert(adType: TTPAdType, sessionId: Long?, calculatedCpm: Double?, adUnitCpm: Double?, key: String?): Long {
        // The id is given at once so the caller can pass it to trackAdResponse before the insert
        // runs. The AtomicLong keeps ids unique across calling threads.
        val id = lastId.incrementAndGet()
        val record = AdHistoryRecord(
            id, adType.value, sessionId ?: sessionMgr.sessionNumber.toLong(), System.currentTimeMillis(),
            calculatedCpm, adUnitCpm, key, null, null, null, null
        )
        scope.launch {
            lock.withLock {
                dao.insert(record)
                val count = dao.getCount()
                // E.g. 1001 rows with maxRecords 1000 deletes the 1 oldest.
                if (count > maxRecords) dao.deleteOldest(count - maxRecords)
            }
        }
        return id
    }

    companion object {
        const val DB_NAME = "ttp_ad_history.db"
    }
}

/**
 * The dynamic units' named form: a request at floor [cpm] (the ad-unit CPM, no calculated one) in
 * session [sessionId], null for the current one. An extension, so that a positional call takes the
 * member above.
 */
fun TTPAdHistoryCollector.trackAdRequest(adType: TTPAdType, sessionId: Long?, cpm: Double?, adUnit: String?): Long =
    insert(adType, sessionId, null, cpm, adUnit)
