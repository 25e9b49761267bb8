/*
 * Room data access for the ad_history table. Rows are inserted with a caller-supplied id, later
 * completed through updateResponse, read back per ad type (optionally per unit key) in session
 * then time order, and trimmed from the lowest ids upward.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface AdHistoryDao {

    @Insert
    suspend fun insert(record: AdHistoryRecord)

    /**
     * MAX over an empty table yields NULL, so this returns null when there are no rows.
     */
    @Query("SELECT MAX(id) FROM ad_history")
    suspend fun getMaxId(): Long?

    @Query("SELECT COUNT(*) FROM ad_history")
    suspend fun getCount(): Int

    /**
     * Returns all records for a given [adType] ordered by session then timestamp.
     */
    @Query(
        """SELECT * FROM ad_history
           WHERE adType = :adType
           ORDER BY sessionNumber ASC, timestamp ASC"""
    )
    suspend fun getRecordsByType(adType: Int): List<AdHistoryRecord>

    /**
     * Rows whose requestAdUnitKey is null never match, because an equality test against NULL is
     * never true in SQL.
     */
    @Query(
        """SELECT * FROM ad_history
           WHERE adType = :adType AND requestAdUnitKey = :requestAdUnitKey
           ORDER BY sessionNumber ASC, timestamp ASC"""
    )
    suspend fun getRecordsByTypeAndKey(
        adType: Int,
        requestAdUnitKey: String
    ): List<AdHistoryRecord>

    /**
     * Only the four response columns change. An id with no row updates nothing and raises no
     * error.
     */
    @Query(
        """UPDATE ad_history
           SET responseFilled = :responseFilled,
               responseEcpm = :responseEcpm,
               responseAdNetwork = :responseAdNetwork,
               responseTimestamp = :responseTimestamp
           WHERE id = :id"""
    )
    suspend fun updateResponse(
        id: Long,
        responseFilled: Boolean,
        responseEcpm: Double?,
        responseAdNetwork: String?,
        responseTimestamp: Long
    )

    /**
     * Deletes the count smallest ids. For example, ids 3, 5 and 9 with count 2 leave only 9, and
     * count 0 deletes nothing. In SQLite a negative LIMIT means no limit, so every row goes.
     */
    @Query(
        """DELETE FROM ad_history
           WHERE id IN (
               SELECT id FROM ad_history
               ORDER BY id ASC
               LIMIT :count
           )"""
    )
    suspend fun deleteOldest(count: Int)
}
