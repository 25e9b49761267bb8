package com.caltavia.ttplugins.adproviders.adHistoryCollector.db

import androidx.room.RoomDatabase

/** The ad history database; Room finds AdHistoryDB_Impl beside it by name. */
abstract class AdHistoryDB : RoomDatabase() {
    /**
     * One DAO per database; the implementation creates it on first call.
     */
    abstract fun adHistoryDao(): AdHistoryDao
}
