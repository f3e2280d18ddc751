/*
 * Runs the device table's SQL through Room: the constructor prepares one adapter per kind of write
 * and a shared statement for deleteAll. The four write methods each run inside a transaction, and
 * the two queries release their cursor and pooled statement in finally. bindRow and readRow keep
 * columns 1 to 8 of the insert and update statements in step with the entity fields.
 */
package com.brirotro.sdk.repository.local.database.room;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * IRoomDeviceDAO over the `device` table, in the form Room's compiler gives its DAOs.
 */
public class IRoomDeviceDAO_Impl implements IRoomDeviceDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<VitalDevice_Room> __insertionAdapterOfVitalDevice_Room;

  private final EntityDeletionOrUpdateAdapter<VitalDevice_Room> __deletionAdapterOfVitalDevice_Room;

  private final EntityDeletionOrUpdateAdapter<VitalDevice_Room> __updateAdapterOfVitalDevice_Room;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public IRoomDeviceDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVitalDevice_Room = new EntityInsertionAdapter<VitalDevice_Room>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `device`(`id`,`d_id`,`d_sn`,`d_name`,`d_model`,`hw_v`,`fw_v`,`info`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VitalDevice_Room value) {
        bindRow(stmt, value);
      }
    };
    // Deletes match on d_id alone, so only deviceId of each passed row matters.
    this.__deletionAdapterOfVitalDevice_Room = new EntityDeletionOrUpdateAdapter<VitalDevice_Room>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `device` WHERE `d_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VitalDevice_Room value) {
        bindString(stmt, 1, value.deviceId);
      }
    };
    this.__updateAdapterOfVitalDevice_Room = new EntityDeletionOrUpdateAdapter<VitalDevice_Room>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `device` SET `id` = ?,`d_id` = ?,`d_sn` = ?,`d_name` = ?,`d_model` = ?,`hw_v` = ?,`fw_v` = ?,`info` = ? WHERE `d_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VitalDevice_Room value) {
        // Parameter 9 repeats deviceId for the WHERE clause, so the row is found and rewritten
        // under the same key; an entity whose d_id has no row changes nothing.
        bindRow(stmt, value);
        bindString(stmt, 9, value.deviceId);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `device`";
      }
    };
  }

  /**
   * Null goes to bindNull because the framework's bindString rejects null.
   */
  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  private static void bindRow(SupportSQLiteStatement stmt, VitalDevice_Room value) {
    stmt.bindLong(1, value.id);
    bindString(stmt, 2, value.deviceId);
    bindString(stmt, 3, value.sn);
    bindString(stmt, 4, value.name);
    // model is a nullable Integer ordinal; unboxing null into bindLong would throw, so a missing
    // model is stored as SQL NULL.
    if (value.model == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindLong(5, value.model);
    }
    bindString(stmt, 6, value.hwVersion);
    bindString(stmt, 7, value.fwVersion);
    bindString(stmt, 8, value.info);
  }

  @Override
  public void insert(VitalDevice_Room... devices) {
    // The whole batch runs in one transaction: if any row throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back every row of the call.
    __db.beginTransaction();
    try {
      __insertionAdapterOfVitalDevice_Room.insert(devices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(VitalDevice_Room... devices) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per entity; passing no entities commits an empty
      // transaction.
      __deletionAdapterOfVitalDevice_Room.handleMultiple(devices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(VitalDevice_Room... devices) {
    __db.beginTransaction();
    try {
      // Same rollback rule as insert; an update whose d_id matches no row is not an error.
      __updateAdapterOfVitalDevice_Room.handleMultiple(devices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired before the transaction and released in finally after
    // endTransaction, so it is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public VitalDevice_Room query(String deviceId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `device` WHERE `d_id` = ?", 1);
    // A null id is bound as NULL, and in SQL `d_id = NULL` is never true, so the query then finds
    // no row and returns null.
    if (deviceId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, deviceId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Only the first row is read; d_id is the primary key, so there is at most one.
      return _cursor.moveToFirst() ? readRow(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<VitalDevice_Room> queryAll() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM `device`", 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // The list is sized to the cursor's row count; an empty table gives an empty list, never
      // null.
      final List<VitalDevice_Room> _result = new ArrayList<VitalDevice_Room>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(readRow(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private static VitalDevice_Room readRow(Cursor _cursor) {
    final VitalDevice_Room _item = new VitalDevice_Room();
    // Columns are looked up by name, so the order SELECT * returns them in does not matter, and
    // getColumnIndexOrThrow throws if the table lacks one.
    _item.id = _cursor.getInt(_cursor.getColumnIndexOrThrow("id"));
    _item.deviceId = _cursor.getString(_cursor.getColumnIndexOrThrow("d_id"));
    _item.sn = _cursor.getString(_cursor.getColumnIndexOrThrow("d_sn"));
    _item.name = _cursor.getString(_cursor.getColumnIndexOrThrow("d_name"));
    final int _model = _cursor.getColumnIndexOrThrow("d_model");
    // getInt cannot report NULL, so isNull is checked first to keep a missing model as null rather
    // than 0, which would read back as the first DeviceModel.
    _item.model = _cursor.isNull(_model) ? null : _cursor.getInt(_model);
    _item.hwVersion = _cursor.getString(_cursor.getColumnIndexOrThrow("hw_v"));
    _item.fwVersion = _cursor.getString(_cursor.getColumnIndexOrThrow("fw_v"));
    _item.info = _cursor.getString(_cursor.getColumnIndexOrThrow("info"));
    return _item;
  }
}
