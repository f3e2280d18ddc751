package com.brirotro.sdk.repository.local.database;

import android.arch.persistence.room.Room;
import android.content.Context;

import com.brirotro.sdk.repository.local.database.room.VitalDatabase;
import com.brirotro.sdk.repository.local.database.room.VitalDeviceDAO_Room;

/**
 * Opens the patch layer's Room database ("vitalsdk") once; init runs when the patch client is
 * set up, getInstance after that.
 */
public class DatabaseManager {
    private static volatile DatabaseManager instance;

    private final VitalDatabase database;
    private final IDeviceDAO deviceDAO;

    private DatabaseManager(Context context) {
        // The BLE callbacks that store and read the paired device run on the main thread.
        database = Room.databaseBuilder(context, VitalDatabase.class, "vitalsdk")
                .allowMainThreadQueries()
                .build();
        deviceDAO = new VitalDeviceDAO_Room(database);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context.getApplicationContext());
        }
    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    public IDeviceDAO getDeviceDAO() {
        return deviceDAO;
    }
}
