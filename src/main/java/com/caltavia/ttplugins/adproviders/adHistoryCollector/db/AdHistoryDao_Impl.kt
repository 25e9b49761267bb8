/*
 * Implements AdHistoryDao over the ad_history table with Room's statement API. Every method
 * prepares its SQL on a connection handed over by performSuspending, which marks queries read-only
 * and runs writes in a transaction, and closes the statement in finally even when stepping throws.
 * Inserts bind through one EntityInsertAdapter. The two list queries share readRecords, and small
 * helpers write SQL NULL for absent values.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/** Written in the shape Room 2.7's compiler generates for AdHistoryDao. */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "ClassName", "LocalVariableName")
public class AdHistoryDao_Impl(__db: RoomDatabase) : AdHistoryDao {
  private val __db: RoomDatabase

  /**
   * Built once per DAO; its bind indices 1 to 11 must follow the column order of the INSERT text.
   */
  private val __insertAdapterOfAdHistoryRecord: EntityInsertAdapter<AdHistoryRecord>

  init {
    this.__db = __db
    this.__insertAdapterOfAdHistoryRecord = object : EntityInsertAdapter<AdHistoryRecord>() {
      // OR ABORT: a constraint conflict, such as a repeated unique value, aborts this statement
      // and throws.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `ad_history` (`id`,`adType`,`sessionNumber`,`timestamp`,`requestCalculatedCpm`,`requestAdUnitCpm`,`requestAdUnitKey`,`responseFilled`,`responseEcpm`,`responseAdNetwork`,`responseTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AdHistoryRecord) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.adType.toLong())
        statement.bindLong(3, entity.sessionNumber)
        statement.bindLong(4, entity.timestamp)
        bindDouble(statement, 5, entity.requestCalculatedCpm)
        bindDouble(statement, 6, entity.requestAdUnitCpm)
        bindText(statement, 7, entity.requestAdUnitKey)
        // Booleans are stored as 1 or 0; a null responseFilled stays NULL, so unknown is kept
        // apart from false.
        bindLong(statement, 8, entity.responseFilled?.let { if (it) 1L else 0L })
        bindDouble(statement, 9, entity.responseEcpm)
        bindText(statement, 10, entity.responseAdNetwork)
        bindLong(statement, 11, entity.responseTimestamp)
      }
    }
  }

  /**
   * Runs as a write in a transaction; the adapter prepares, binds and steps the INSERT.
   */
  public override suspend fun insert(record: AdHistoryRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAdHistoryRecord.insert(_connection, record)
  }

  public override suspend fun getMaxId(): Long? {
    val _sql: String = "SELECT MAX(id) FROM ad_history"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // MAX over an empty table still yields one row holding NULL, so the isNull check turns
        // that into null; ids 3 and 7 give 7.
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM ad_history"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // COUNT(*) always yields one row, so the 0 is only a fallback; toInt would wrap counts
        // above Int.MAX_VALUE.
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRecordsByType(adType: Int): List<AdHistoryRecord> {
    // Oldest first: rows sort by session number, then by timestamp within a session.
    val _sql: String = """SELECT * FROM ad_history
           WHERE adType = ?
           ORDER BY sessionNumber ASC, timestamp ASC"""
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, adType.toLong())
        readRecords(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRecordsByTypeAndKey(adType: Int, requestAdUnitKey: String): List<AdHistoryRecord> {
    val _sql: String = """SELECT * FROM ad_history
           WHERE adType = ? AND requestAdUnitKey = ?
           ORDER BY sessionNumber ASC, timestamp ASC"""
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, adType.toLong())
        // The key is bound as text, so rows whose requestAdUnitKey is NULL never match.
        _stmt.bindText(2, requestAdUnitKey)
        readRecords(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the four response columns of one row; an id that matches no row updates nothing and
   * raises no error.
   */
  public override suspend fun updateResponse(
    id: Long,
    responseFilled: Boolean,
    responseEcpm: Double?,
    responseAdNetwork: String?,
    responseTimestamp: Long,
  ) {
    val _sql: String = """UPDATE ad_history
           SET responseFilled = ?,
               responseEcpm = ?,
               responseAdNetwork = ?,
               responseTimestamp = ?
           WHERE id = ?"""
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, if (responseFilled) 1L else 0L)
        bindDouble(_stmt, 2, responseEcpm)
        bindText(_stmt, 3, responseAdNetwork)
        _stmt.bindLong(4, responseTimestamp)
        _stmt.bindLong(5, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the rows with the smallest ids: with ids 1 to 10 and a count of 3, rows 1, 2 and 3 go,
   * and a count of 0 deletes nothing.
   */
  public override suspend fun deleteOldest(count: Int) {
    val _sql: String = """DELETE FROM ad_history
           WHERE id IN (
               SELECT id FROM ad_history
               ORDER BY id ASC
               LIMIT ?
           )"""
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A negative LIMIT means no limit in SQLite; the DAO's contract is that it deletes nothing.
        _stmt.bindLong(1, maxOf(count, 0).toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up each column index by name once, so the column order of SELECT * does not matter, and
   * throws if a column is missing. The caller owns and closes the statement.
   */
  private fun readRecords(_stmt: SQLiteStatement): List<AdHistoryRecord> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfAdType: Int = getColumnIndexOrThrow(_stmt, "adType")
    val _columnIndexOfSessionNumber: Int = getColumnIndexOrThrow(_stmt, "sessionNumber")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfRequestCalculatedCpm: Int = getColumnIndexOrThrow(_stmt, "requestCalculatedCpm")
    val _columnIndexOfRequestAdUnitCpm: Int = getColumnIndexOrThrow(_stmt, "requestAdUnitCpm")
    val _columnIndexOfRequestAdUnitKey: Int = getColumnIndexOrThrow(_stmt, "requestAdUnitKey")
    val _columnIndexOfResponseFilled: Int = getColumnIndexOrThrow(_stmt, "responseFilled")
    val _columnIndexOfResponseEcpm: Int = getColumnIndexOrThrow(_stmt, "responseEcpm")
    val _columnIndexOfResponseAdNetwork: Int = getColumnIndexOrThrow(_stmt, "responseAdNetwork")
    val _columnIndexOfResponseTimestamp: Int = getColumnIndexOrThrow(_stmt, "responseTimestamp")
    val _result: MutableList<AdHistoryRecord> = mutableListOf()
    // One record per step until the rows run out, so no rows give an empty list. Nullable columns
    // come back as null, and responseFilled is true for any nonzero value.
    while (_stmt.step()) {
      _result.add(AdHistoryRecord(
        _stmt.getLong(_columnIndexOfId),
        _stmt.getLong(_columnIndexOfAdType).toInt(),
        _stmt.getLong(_columnIndexOfSessionNumber),
        _stmt.getLong(_columnIndexOfTimestamp),
        if (_stmt.isNull(_columnIndexOfRequestCalculatedCpm)) null else _stmt.getDouble(_columnIndexOfRequestCalculatedCpm),
        if (_stmt.isNull(_columnIndexOfRequestAdUnitCpm)) null else _stmt.getDouble(_columnIndexOfRequestAdUnitCpm),
        if (_stmt.isNull(_columnIndexOfRequestAdUnitKey)) null else _stmt.getText(_columnIndexOfRequestAdUnitKey),
        if (_stmt.isNull(_columnIndexOfResponseFilled)) null else _stmt.getLong(_columnIndexOfResponseFilled) != 0L,
        if (_stmt.isNull(_columnIndexOfResponseEcpm)) null else _stmt.getDouble(_columnIndexOfResponseEcpm),
        if (_stmt.isNull(_columnIndexOfResponseAdNetwork)) null else _stmt.getText(_columnIndexOfResponseAdNetwork),
        if (_stmt.isNull(_columnIndexOfResponseTimestamp)) null else _stmt.getLong(_columnIndexOfResponseTimestamp)))
    }
    return _result
  }

  /**
   * These three helpers bind SQL NULL for a null value, which the statement's typed binders cannot
   * take.
   */
  private fun bindDouble(statement: SQLiteStatement, index: Int, value: Double?) {
    if (value == null) statement.bindNull(index) else statement.bindDouble(index, value)
  }

  private fun bindText(statement: SQLiteStatement, index: Int, value: String?) {
    if (value == null) statement.bindNull(index) else statement.bindText(index, value)
  }

  private fun bindLong(statement: SQLiteStatement, index: Int, value: Long?) {
    if (value == null) statement.bindNull(index) else statement.bindLong(index, value)
  }

  public companion object {
    /**
     * No type converters are needed, since every column binds as a long, double or text.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
