package com.caltavia.ttplugins.adproviders.adHistoryCollector.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/** Written in the shape Room 2.7's compiler generates for AdHistoryDB. */
@Suppress("UNCHECKED_CAST", "ClassName", "RedundantVisibilityModifier")
public class AdHistoryDB_Impl : AdHistoryDB() {
  /**
   * Created on first use, then the same instance is returned on every call.
   */
  private val _adHistoryDao: Lazy<AdHistoryDao> = lazy {
    AdHistoryDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate = AdHistoryOpenDelegate(this)

  /**
   * There are no shadow tables or views; only ad_history is tracked for invalidation.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "ad_history")
  }

  public override fun clearAllTables() {
    // false: the table has no foreign keys to switch off while it is emptied.
    super.performClear(false, "ad_history")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The DAO needs no type converters, so its list is empty.
    _typeConvertersMap.put(AdHistoryDao::class, AdHistoryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migrations are declared, so both this set and the migration list are empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = mutableSetOf()

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = mutableListOf()

  public override fun adHistoryDao(): AdHistoryDao = _adHistoryDao.value

  // Room's compiler nests the open delegate here; AdHistoryOpenDelegate stands beside the class,
  // so it reaches the protected tracker set-up through this.
  internal fun initInvalidationTracker(connection: SQLiteConnection) = internalInitInvalidationTracker(connection)
}

/** Used by AdHistoryOpenDelegate.onOpen, which the protected member of RoomDatabase does not serve. */
internal fun AdHistoryDB_Impl.internalInitInvalidationTracker(connection: SQLiteConnection) =
  initInvalidationTracker(connection)
