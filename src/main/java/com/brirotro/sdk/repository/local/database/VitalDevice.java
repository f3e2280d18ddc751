/*
 * Carries one paired patch between the app's Device model and the Room row VitalDevice_Room,
 * turning the model enum into its ordinal and back.
 */
package com.brirotro.sdk.repository.local.database;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.repository.local.database.room.VitalDevice_Room;

/**
 * A paired patch as the patch layer stores it: its id (the Bluetooth address), serial number,
 * name, model and versions.
 */
public class VitalDevice {
    private String id;
    private String sn;
    private String name;
    private DeviceModel model;
    private String hwVersion;
    private String fwVersion;
    private String info;

    /**
     * Copies the fields of a live Device; info has no source here and stays null.
     */
    public VitalDevice(Device device) {
        id = device.getId();
        sn = device.getSn();
        name = device.getName();
        model = device.getModel();
        hwVersion = device.getHwVersion();
        fwVersion = device.getFwVersion();
    }

    public VitalDevice(VitalDevice_Room room) {
        id = room.deviceId;
        sn = room.sn;
        name = room.name;
        // The row stores the enum's ordinal, so reordering the DeviceModel constants changes which
        // model old rows read back as, and an ordinal outside the array throws
        // ArrayIndexOutOfBoundsException; a null column stays null.
        model = room.model == null ? null : DeviceModel.values()[room.model];
        hwVersion = room.hwVersion;
        fwVersion = room.fwVersion;
        info = room.info;
    }

    public String getId() {
        return id;
    }

    public String getSn() {
        return sn;
    }

    public String getName() {
        return name;
    }

    public DeviceModel getModel() {
        return model;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getInfo() {
        return info;
    }
}
