/*
 * Tells Room how to create, drop, open and verify the version-1 ad_history schema. createAllTables
 * builds the table, its (adType, sessionNumber) index and Room's master table holding the identity
 * hash. onOpen starts invalidation tracking, and onPreMigrate runs before migration steps.
 * onValidateSchema rebuilds the expected table description and compares it with the one read from
 * the live connection. Column names, types, nullability and the index here must stay in step with
 * AdHistoryRecord, or validation fails.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db

import androidx.room.RoomOpenDelegate
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN", "ClassName", "REDUNDANT_PROJECTION", "RedundantVisibilityModifier", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_VARIABLE")
internal class AdHistoryOpenDelegate : RoomOpenDelegate {
  /**
   * The super call passes schema version 1, the identity hash and a legacy hash. The identity hash
   * must equal the value createAllTables writes into room_master_table.
   */
  internal constructor(
    db: AdHistoryDB_Impl,
  ) : super(1, "596f9859e813c3885aafaab149de62ac", "653734ff3d501f6aa7c738165e8b429e") {
    this.database = db
  }

  private val database: AdHistoryDB_Impl

  public override fun createAllTables(connection: SQLiteConnection) {
    // id is the primary key without AUTOINCREMENT, so callers supply it. Nullable columns line up
    // with the nullable record fields, and the Boolean responseFilled is stored as INTEGER.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `ad_history` (`id` INTEGER NOT NULL, `adType` INTEGER NOT NULL, `sessionNumber` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `requestCalculatedCpm` REAL, `requestAdUnitCpm` REAL, `requestAdUnitKey` TEXT, `responseFilled` INTEGER, `responseEcpm` REAL, `responseAdNetwork` TEXT, `responseTimestamp` INTEGER, PRIMARY KEY(`id`))")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ad_history_adType_sessionNumber` ON `ad_history` (`adType`, `sessionNumber`)")
    // The master table keeps a single row under the fixed id 42. INSERT OR REPLACE overwrites that
    // row rather than adding a second one.
    connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
    connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '596f9859e813c3885aafaab149de62ac')")
  }

  /**
   * Only ad_history is dropped here, and room_master_table is left in place.
   */
  public override fun dropAllTables(connection: SQLiteConnection) {
    connection.execSQL("DROP TABLE IF EXISTS `ad_history`")
  }

  public override fun onCreate(connection: SQLiteConnection) {
  }

  /**
   * Registers the connection with the database's invalidation tracker so changes to ad_history can
   * be observed.
   */
  public override fun onOpen(connection: SQLiteConnection) {
    database.internalInitInvalidationTracker(connection)
  }

  /**
   * Runs before any migration steps, clearing FTS sync triggers on this connection.
   */
  public override fun onPreMigrate(connection: SQLiteConnection) {
    dropFtsSyncTriggers(connection)
  }

  public override fun onPostMigrate(connection: SQLiteConnection) {
  }

  public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
    val _columnsad_history: MutableMap<String, TableInfo.Column> = LinkedHashMap()
    // Each Column takes name, type, notNull, primary-key position, default value and origin. Only
    // id has position 1, marking it as the sole key column, while every other column uses 0.
    _columnsad_history.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsad_history.put("adType", TableInfo.Column("adType", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsad_history.put("sessionNumber", TableInfo.Column("sessionNumber", "INTEGER", true, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsad_history.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsad_history.put("requestCalculatedCpm", TableInfo.Column("requestCalculatedCpm", "REAL",
        false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsad_history.put("requestAdUnitCpm", TableInfo.Column("requestAdUnitCpm", "REAL", false,
        0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsad_history.put("requestAdUnitKey", TableInfo.Column("requestAdUnitKey", "TEXT", false,
        0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsad_history.put("responseFilled", TableInfo.Column("responseFilled", "INTEGER", false, 0,
        null, TableInfo.CREATED_FROM_ENTITY))
    _columnsad_history.put("responseEcpm", TableInfo.Column("responseEcpm", "REAL", false, 0, null,
        TableInfo.CREATED_FROM_ENTITY))
    _columnsad_history.put("responseAdNetwork", TableInfo.Column("responseAdNetwork", "TEXT", false,
        0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsad_history.put("responseTimestamp", TableInfo.Column("responseTimestamp", "INTEGER",
        false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    // The expected table has no foreign keys, so an existing table that declares any will fail the
    // equality check.
    val _foreignKeysad_history: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
    val _indicesad_history: MutableSet<TableInfo.Index> = LinkedHashSet()
    _indicesad_history.add(TableInfo.Index("index_ad_history_adType_sessionNumber", false,
        listOf("adType", "sessionNumber"), listOf("ASC", "ASC")))
    val _infoad_history: TableInfo = TableInfo("ad_history", _columnsad_history,
        _foreignKeysad_history, _indicesad_history)
    // Reads the actual columns, foreign keys and indices of ad_history from the open connection.
    val _existingad_history: TableInfo = read(connection, "ad_history")
    // Any difference in columns, keys or indices makes the tables unequal. The message then prints
    // both descriptions, expected first and found second.
    if (!_infoad_history.equals(_existingad_history)) {
      return ValidationResult(false, """
          |ad_history(com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryRecord).
          | Expected:
          |""".trimMargin() + _infoad_history + """
          |
          | Found:
          |""".trimMargin() + _existingad_history)
    }
    // A null message accompanies success, because there is nothing to report.
    return ValidationResult(true, null)
  }
}
