/*
 * Implements IRoomDataDAO, which declares no methods, so it only keeps the database it was built
 * with.
 */
package com.brirotro.sdk.repository.local.database.room;

import android.arch.persistence.room.RoomDatabase;

public class IRoomDataDAO_Impl implements IRoomDataDAO {
  private final RoomDatabase __db;

  public IRoomDataDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
