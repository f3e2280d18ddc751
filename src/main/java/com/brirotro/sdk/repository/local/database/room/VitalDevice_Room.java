/*
 * One stored paired patch, keyed by d_id, with the model kept as an enum ordinal.
 */
package com.brirotro.sdk.repository.local.database.room;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Index;
import android.support.annotation.NonNull;

import com.brirotro.sdk.repository.local.database.VitalDevice;

/**
 * A row of the `device` table (columns as in VitalDatabase_Impl).
 */
@Entity(tableName = "device", primaryKeys = {"d_id"}, indices = {@Index(value = {"d_id"}, unique = true)})
public class VitalDevice_Room {

    // Not the key; the VitalDevice constructor never sets it, so rows built that way store 0.
    @ColumnInfo(name = "id")
    public int id;

    // Primary key; starts as an empty string so the no-argument constructor Room uses when reading
    // rows leaves it non-null.
    @NonNull
    @ColumnInfo(name = "d_id")
    public String deviceId = "";

    @ColumnInfo(name = "d_sn")
    public String sn;

    @ColumnInfo(name = "d_name")
    public String name;

    @ColumnInfo(name = "d_model")
    public Integer model;

    @ColumnInfo(name = "hw_v")
    public String hwVersion;

    @ColumnInfo(name = "fw_v")
    public String fwVersion;

    @ColumnInfo(name = "info")
    public String info;

    public VitalDevice_Room() {
    }

    public VitalDevice_Room(VitalDevice device) {
        deviceId = device.getId();
        sn = device.getSn();
        name = device.getName();
        // Ordinal of the enum, matching how VitalDevice reads it back through
        // DeviceModel.values().
        model = device.getModel() == null ? null : device.getModel().ordinal();
        hwVersion = device.getHwVersion();
        fwVersion = device.getFwVersion();
        info = device.getInfo();
    }
}
