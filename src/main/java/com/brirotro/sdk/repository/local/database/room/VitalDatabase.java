package com.brirotro.sdk.repository.local.database.room;

import android.arch.persistence.room.RoomDatabase;

/**
 * The patch layer's Room database: the `data` and `device` tables (schema in VitalDatabase_Impl).
 */
public abstract class VitalDatabase extends RoomDatabase {

    public abstract IRoomDataDAO getVitalDataDAO();

    public abstract IRoomDeviceDAO getVitalDeviceDAO();
}
