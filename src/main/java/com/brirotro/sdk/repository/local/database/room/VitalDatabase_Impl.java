package com.brirotro.sdk.repository.local.database.room;

import a.a.c.b.i_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class VitalDatabase_Impl extends VitalDatabase {
  public volatile IRoomDataDAO _iRoomDataDAO;

  public volatile IRoomDeviceDAO _iRoomDeviceDAO;

  @Override
  public a.a.c.a.d_2 createOpenHelper(a.a.c.b.a_2 configuration) {
    final i_2 _openCallback = new i_2(configuration, new i_2.a_2(1) {
      @Override
      public void createAllTables(a.a.c.a.c_2 _db) {
        // The primary key (d_id, time) allows only one `data` row per device per timestamp; the
        // unique index repeats that rule. `id` is NOT NULL but is not part of the key.
        _db.b("CREATE TABLE IF NOT EXISTS `data` (`id` INTEGER NOT NULL, `d_id` TEXT NOT NULL, `d_sn` TEXT, `d_name` TEXT, `model` INTEGER, `time` INTEGER NOT NULL, `extras` TEXT, PRIMARY KEY(`d_id`, `time`))");
        _db.b("CREATE UNIQUE INDEX `index_data_d_id_time` ON `data` (`d_id`, `time`)");
        _db.b("CREATE  INDEX `index_data_time` ON `data` (`time`)");
        _db.b("CREATE TABLE IF NOT EXISTS `device` (`id` INTEGER NOT NULL, `d_id` TEXT NOT NULL, `d_sn` TEXT, `d_name` TEXT, `d_model` INTEGER, `hw_v` TEXT, `fw_v` TEXT, `info` TEXT, PRIMARY KEY(`d_id`))");
        _db.b("CREATE UNIQUE INDEX `index_device_d_id` ON `device` (`d_id`)");
        _db.b("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This identity hash must equal the first hash string passed after this callback. Any
        // schema change has to update both, and validateMigration with them.
        _db.b("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"358b0a6c82ccbe0007dc701df86429ca\")");
      }

      @Override
      public void dropAllTables(a.a.c.a.c_2 _db) {
        // Only `data` and `device` are dropped; room_master_table and its stored hash stay in
        // place.
        _db.b("DROP TABLE IF EXISTS `data`");
        _db.b("DROP TABLE IF EXISTS `device`");
      }

      @Override
      public void onCreate(a.a.c.a.c_2 _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).a(_db);
          }
        }
      }

      @Override
      public void onOpen(a.a.c.a.c_2 _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).b(_db);
          }
        }
      }

      @Override
      public void validateMigration(a.a.c.a.c_2 _db) {
        // This expected schema must mirror createAllTables column for column. The last argument is
        // the column's position in the primary key, 0 meaning not in it: d_id is 1 and time is 2,
        // matching PRIMARY KEY(`d_id`, `time`). Any difference throws, and the message carries
        // both the expected and the found schema.
        final HashMap<String, a.a.c.b.o.b_2.a_2> _columnsData = new HashMap<String, a.a.c.b.o.b_2.a_2>(7);
        _columnsData.put("id", new a.a.c.b.o.b_2.a_2("id", "INTEGER", true, 0));
        _columnsData.put("d_id", new a.a.c.b.o.b_2.a_2("d_id", "TEXT", true, 1));
        _columnsData.put("d_sn", new a.a.c.b.o.b_2.a_2("d_sn", "TEXT", false, 0));
        _columnsData.put("d_name", new a.a.c.b.o.b_2.a_2("d_name", "TEXT", false, 0));
        _columnsData.put("model", new a.a.c.b.o.b_2.a_2("model", "INTEGER", false, 0));
        _columnsData.put("time", new a.a.c.b.o.b_2.a_2("time", "INTEGER", true, 2));
        _columnsData.put("extras", new a.a.c.b.o.b_2.a_2("extras", "TEXT", false, 0));
        final HashSet<a.a.c.b.o.b_2.b_3> _foreignKeysData = new HashSet<a.a.c.b.o.b_2.b_3>(0);
        final HashSet<a.a.c.b.o.b_2.d_2> _indicesData = new HashSet<a.a.c.b.o.b_2.d_2>(2);
        _indicesData.add(new a.a.c.b.o.b_2.d_2("index_data_d_id_time", true, Arrays.asList("d_id", "time")));
        _indicesData.add(new a.a.c.b.o.b_2.d_2("index_data_time", false, Arrays.asList("time")));
        final a.a.c.b.o.b_2 _infoData = new a.a.c.b.o.b_2("data", _columnsData, _foreignKeysData, _indicesData);
        final a.a.c.b.o.b_2 _existingData = a.a.c.b.o.b_2.a(_db, "data");
        if (! _infoData.equals(_existingData)) {
          throw new IllegalStateException("Migration didn't properly handle data(com.brirotro.sdk.repository.local.database.room.VitalData_Room).\n"
                  + " Expected:\n" + _infoData + "\n"
                  + " Found:\n" + _existingData);
        }
        final HashMap<String, a.a.c.b.o.b_2.a_2> _columnsDevice = new HashMap<String, a.a.c.b.o.b_2.a_2>(8);
        _columnsDevice.put("id", new a.a.c.b.o.b_2.a_2("id", "INTEGER", true, 0));
        _columnsDevice.put("d_id", new a.a.c.b.o.b_2.a_2("d_id", "TEXT", true, 1));
        _columnsDevice.put("d_sn", new a.a.c.b.o.b_2.a_2("d_sn", "TEXT", false, 0));
        _columnsDevice.put("d_name", new a.a.c.b.o.b_2.a_2("d_name", "TEXT", false, 0));
        _columnsDevice.put("d_model", new a.a.c.b.o.b_2.a_2("d_model", "INTEGER", false, 0));
        _columnsDevice.put("hw_v", new a.a.c.b.o.b_2.a_2("hw_v", "TEXT", false, 0));
        _columnsDevice.put("fw_v", new a.a.c.b.o.b_2.a_2("fw_v", "TEXT", false, 0));
        _columnsDevice.put("info", new a.a.c.b.o.b_2.a_2("info", "TEXT", false, 0));
        final HashSet<a.a.c.b.o.b_2.b_3> _foreignKeysDevice = new HashSet<a.a.c.b.o.b_2.b_3>(0);
        final HashSet<a.a.c.b.o.b_2.d_2> _indicesDevice = new HashSet<a.a.c.b.o.b_2.d_2>(1);
        _indicesDevice.add(new a.a.c.b.o.b_2.d_2("index_device_d_id", true, Arrays.asList("d_id")));
        final a.a.c.b.o.b_2 _infoDevice = new a.a.c.b.o.b_2("device", _columnsDevice, _foreignKeysDevice, _indicesDevice);
        final a.a.c.b.o.b_2 _existingDevice = a.a.c.b.o.b_2.a(_db, "device");
        if (! _infoDevice.equals(_existingDevice)) {
          throw new IllegalStateException("Migration didn't properly handle device(com.brirotro.sdk.repository.local.database.room.VitalDevice_Room).\n"
                  + " Expected:\n" + _infoDevice + "\n"
                  + " Found:\n" + _existingDevice);
        }
      }
    }, "358b0a6c82ccbe0007dc701df86429ca", "63b80b79e60439f4715a8ed8c2084eeb");
    final a.a.c.a.d_2.b_2 _sqliteConfig = a.a.c.a.d_2.b_2.a(configuration.b)
            .a(configuration.c)
            .a(_openCallback)
            .a();
    final a.a.c.a.d_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public a.a.c.b.d_2 createInvalidationTracker() {
    // Only these tables are tracked. A new table must also be added here and to clearAllTables.
    return new a.a.c.b.d_2(this, "data","device");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final a.a.c.a.c_2 _db = super.getOpenHelper().b();
    try {
      // Both DELETEs commit together or not at all.
      super.beginTransaction();
      _db.b("DELETE FROM `data`");
      _db.b("DELETE FROM `device`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs in finally, after endTransaction, so it runs even when a DELETE fails. The
      // checkpoint cursor is closed at once, and VACUUM cannot run inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.N()) {
        _db.b("VACUUM");
      }
    }
  }

  @Override
  public IRoomDataDAO getVitalDataDAO() {
    // Double-checked locking: the field is volatile, so other threads see a fully built DAO. The
    // database holds one instance at most.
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
    // Same lazy single-instance pattern as getVitalDataDAO.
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
