/*
 * Defines the Room-backed SQLite schema for two tables, `data` and `device`, and hands out one
 * lazily built DAO for each. Room's RoomOpenHelper drives the inner delegate: it creates the
 * tables on a fresh database, checks the stored identity hash on every open, and after a migration
 * compares the real table layout with the expected one. onOpen stores the opened database and
 * starts the invalidation tracker, which watches the two tables named in
 * createInvalidationTracker. clearAllTables empties both tables in one transaction and then
 * compacts the file.
 */
package com.brirotro.sdk.repository.local.database.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class VitalDatabase_Impl extends VitalDatabase {
  /**
   * Volatile so that a DAO built inside the synchronized block in getVitalDataDAO is fully visible
   * to threads that read it on the unsynchronized fast path.
   */
  public volatile IRoomDataDAO _iRoomDataDAO;

  public volatile IRoomDeviceDAO _iRoomDeviceDAO;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1. RoomOpenHelper compares the hash stored in room_master_table with the
    // first string passed after this delegate, so that string must stay equal to the value
    // inserted in createAllTables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The primary key is the pair (d_id, time), so each device has at most one row per time
        // value; `id` is NOT NULL but is neither unique nor generated.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `data` (`id` INTEGER NOT NULL, `d_id` TEXT NOT NULL, `d_sn` TEXT, `d_name` TEXT, `model` INTEGER, `time` INTEGER NOT NULL, `extras` TEXT, PRIMARY KEY(`d_id`, `time`))");
        _db.execSQL("CREATE UNIQUE INDEX `index_data_d_id_time` ON `data` (`d_id`, `time`)");
        _db.execSQL("CREATE  INDEX `index_data_time` ON `data` (`time`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `device` (`id` INTEGER NOT NULL, `d_id` TEXT NOT NULL, `d_sn` TEXT, `d_name` TEXT, `d_model` INTEGER, `hw_v` TEXT, `fw_v` TEXT, `info` TEXT, PRIMARY KEY(`d_id`))");
        _db.execSQL("CREATE UNIQUE INDEX `index_device_d_id` ON `device` (`d_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash that is read back on each open; if it differs from the
        // expected hash, opening fails instead of running against a mismatched schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"358b0a6c82ccbe0007dc701df86429ca\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `data`");
        _db.execSQL("DROP TABLE IF EXISTS `device`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered, so the null check avoids iterating
        // a missing list.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database must be stored before the invalidation tracker is initialised, because the
        // tracker runs its setup on this same connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void validateMigration(SupportSQLiteDatabase _db) {
        // The last Column argument is the column's position in the primary key, where 0 means the
        // column is not part of it; here d_id is 1 and time is 2, which matches PRIMARY
        // KEY(`d_id`, `time`) in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsData = new HashMap<String, TableInfo.Column>(7);
        _columnsData.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        _columnsData.put("d_id", new TableInfo.Column("d_id", "TEXT", true, 1));
        _columnsData.put("d_sn", new TableInfo.Column("d_sn", "TEXT", false, 0));
        _columnsData.put("d_name", new TableInfo.Column("d_name", "TEXT", false, 0));
        _columnsData.put("model", new TableInfo.Column("model", "INTEGER", false, 0));
        _columnsData.put("time", new TableInfo.Column("time", "INTEGER", true, 2));
        _columnsData.put("extras", new TableInfo.Column("extras", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesData = new HashSet<TableInfo.Index>(2);
        _indicesData.add(new TableInfo.Index("index_data_d_id_time", true, Arrays.asList("d_id", "time")));
        _indicesData.add(new TableInfo.Index("index_data_time", false, Arrays.asList("time")));
        final TableInfo _infoData = new TableInfo("data", _columnsData, _foreignKeysData, _indicesData);
        final TableInfo _existingData = TableInfo.read(_db, "data");
        // TableInfo equality covers columns, foreign keys and indices, so a migration that leaves
        // any of them different from this expected layout stops the open with both layouts in the
        // message.
        if (! _infoData.equals(_existingData)) {
          throw new IllegalStateException("Migration didn't properly handle data(com.brirotro.sdk.repository.local.database.room.VitalData_Room).\n"
                  + " Expected:\n" + _infoData + "\n"
                  + " Found:\n" + _existingData);
        }
        final HashMap<String, TableInfo.Column> _columnsDevice = new HashMap<String, TableInfo.Column>(8);
        _columnsDevice.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        _columnsDevice.put("d_id", new TableInfo.Column("d_id", "TEXT", true, 1));
        _columnsDevice.put("d_sn", new TableInfo.Column("d_sn", "TEXT", false, 0));
        _columnsDevice.put("d_name", new TableInfo.Column("d_name", "TEXT", false, 0));
        _columnsDevice.put("d_model", new TableInfo.Column("d_model", "INTEGER", false, 0));
        _columnsDevice.put("hw_v", new TableInfo.Column("hw_v", "TEXT", false, 0));
        _columnsDevice.put("fw_v", new TableInfo.Column("fw_v", "TEXT", false, 0));
        _columnsDevice.put("info", new TableInfo.Column("info", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDevice = new HashSet<TableInfo.Index>(1);
        _indicesDevice.add(new TableInfo.Index("index_device_d_id", true, Arrays.asList("d_id")));
        final TableInfo _infoDevice = new TableInfo("device", _columnsDevice, _foreignKeysDevice, _indicesDevice);
        final TableInfo _existingDevice = TableInfo.read(_db, "device");
        if (! _infoDevice.equals(_existingDevice)) {
          throw new IllegalStateException("Migration didn't properly handle device(com.brirotro.sdk.repository.local.database.room.VitalDevice_Room).\n"
                  + " Expected:\n" + _infoDevice + "\n"
                  + " Found:\n" + _existingDevice);
        }
      }
    }, "358b0a6c82ccbe0007dc701df86429ca", "63b80b79e60439f4715a8ed8c2084eeb");
    // Only the context, file name and open callback come from the Room configuration; the factory
    // chosen in that configuration builds the actual helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // The table names here must match the SQL table names exactly, or writes to a table will not
    // notify observers.
    return new InvalidationTracker(this, "data","device");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `data`");
      _db.execSQL("DELETE FROM `device`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after endTransaction so that WAL contents are written back to the main
      // file. VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
      // opened by the caller is still active.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public IRoomDataDAO getVitalDataDAO() {
    // Double-checked locking: the first read needs no lock, and the second check inside the lock
    // stops two threads from each building a DAO.
    if (_iRoomDataDAO != null) {
      return _iRoomDataDAO;
    } else {
      synchronized(this) {
        if(_iRoomDataDAO == null) {
          _iRoomDataDAO = new IRoomDataDAO_Impl(this);
        }
        return _iRoomDataDAO;
      }
    }
  }

  @Override
  public IRoomDeviceDAO getVitalDeviceDAO() {
    if (_iRoomDeviceDAO != null) {
      return _iRoomDeviceDAO;
    } else {
      synchronized(this) {
        if(_iRoomDeviceDAO == null) {
          _iRoomDeviceDAO = new IRoomDeviceDAO_Impl(this);
        }
        return _iRoomDeviceDAO;
      }
    }
  }
}
