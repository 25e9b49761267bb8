package com.caltavia.ttplugins.adproviders.adHistoryCollector.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A row in the ad history log. The response fields are nullable because they are filled in
 * later by an update of the existing row.
 */
@Entity(
    tableName = "ad_history",
    indices = [Index(value = ["adType", "sessionNumber"])]
)
data class AdHistoryRecord(
    @PrimaryKey val id: Long,
    val adType: Int,
    val sessionNumber: Long,
    val timestamp: Long,
    val requestCalculatedCpm: Double?,
    val requestAdUnitCpm: Double?,
    val requestAdUnitKey: String?,
    val responseFilled: Boolean?,
    val responseEcpm: Double?,
    val responseAdNetwork: String?,
    val responseTimestamp: Long?
)
