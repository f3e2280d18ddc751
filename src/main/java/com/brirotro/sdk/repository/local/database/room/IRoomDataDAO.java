package com.brirotro.sdk.repository.local.database.room;

import android.arch.persistence.room.Dao;

/**
 * DAO of the `data` table. Nothing in the app reads or writes that table.
 */
@Dao
public interface IRoomDataDAO {
}
