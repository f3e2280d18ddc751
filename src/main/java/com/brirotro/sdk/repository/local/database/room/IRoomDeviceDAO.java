/*
 * Room's view of the device table; the implementation uses d_id as the key of every delete, update
 * and single-row query.
 */
package com.brirotro.sdk.repository.local.database.room;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

/**
 * DAO of the `device` table, one row per paired patch keyed by d_id.
 */
@Dao
public interface IRoomDeviceDAO {

    /**
     * REPLACE means inserting a device whose d_id is already stored overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(VitalDevice_Room... devices);

    @Delete
    void delete(VitalDevice_Room... devices);

    @Update
    void update(VitalDevice_Room... devices);

    @Query("DELETE FROM `device`")
    void deleteAll();

    /**
     * Returns null when no row has that d_id.
     */
    @Query("SELECT * FROM `device` WHERE `d_id` = :deviceId")
    VitalDevice_Room query(String deviceId);

    @Query("SELECT * FROM `device`")
    List<VitalDevice_Room> queryAll();
}
