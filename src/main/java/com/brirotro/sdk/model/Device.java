/*
 * Identifies a patch by its Bluetooth address, compared without regard to case, and reads model,
 * numeric and flag settings from a loosely typed device-info map. Info values are read as trimmed
 * strings and converted on every call, so they follow whichever map was set last. Missing or
 * malformed values give 0, false or Unknown instead of throwing. getModel resolves the model
 * lazily, so a device built from scan data can report a model before any info arrives.
 */
package com.brirotro.sdk.model;

import android.bluetooth.BluetoothDevice;

import com.brirotro.sdk.repository.local.database.VitalDevice;

import java.io.Serializable;
import java.util.Map;

/**
 * A patch, keyed by its Bluetooth address (id). The serial number, versions and the device-info
 * fields (read at connect: manufacturer;model;ecgSamplingFrequency;encryption;magnification;
 * hasHR;accSamplingFrequency;accSamplingAccuracy) are filled in as the connect steps run.
 */
public class Device implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private int rssi;
    private String sn;
    private String fwVersion;
    private String hwVersion;
    private DeviceModel model;
    private Map<String, Object> deviceInfo;

    public Device(String id, String name, int rssi) {
        this.id = id;
        this.name = name;
        this.rssi = rssi;
    }

    /**
     * Address and name come from the system device, and rssi stays 0 until setRssi.
     */
    public Device(BluetoothDevice bluetoothDevice) {
        this(bluetoothDevice.getAddress(), bluetoothDevice.getName(), 0);
    }

    /** A stored patch; an Unknown stored model is left to be read from the patch again. */
    public Device(VitalDevice vitalDevice) {
        this(vitalDevice.getId(), vitalDevice.getName(), 0);
        this.sn = vitalDevice.getSn();
        this.hwVersion = vitalDevice.getHwVersion();
        this.fwVersion = vitalDevice.getFwVersion();
        if (vitalDevice.getModel() != DeviceModel.Unknown) {
            this.model = vitalDevice.getModel();
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    /**
     * A model set explicitly wins; otherwise the device-info "model" field, then the advertised
     * name.
     */
    public DeviceModel getModel() {
        if (model != null) {
            return model;
        }
        // Parsed again on each call, so a later setDeviceInfo changes the result. With no info,
        // the name "VV330_1A2B" still gives VV330.
        DeviceModel fromInfo = DeviceModel.parse(infoString("model"));
        if (fromInfo != DeviceModel.Unknown) {
            return fromInfo;
        }
        return DeviceModel.parse(name);
    }

    public void setModel(DeviceModel model) {
        this.model = model;
    }

    /**
     * Goes through getModel, so the info and name fallbacks count too.
     */
    public boolean isVV310() {
        return getModel() == DeviceModel.VV310;
    }

    public Map<String, Object> getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(Map<String, Object> deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public boolean isEncryption() {
        return infoFlag("encryption");
    }

    public boolean hasHR() {
        return infoFlag("hasHR");
    }

    public int getMagnification() {
        return infoInt("magnification");
    }

    public int getEcgSamplingFrequency() {
        return infoInt("ecgSamplingFrequency");
    }

    public int getAccSamplingFrequency() {
        return infoInt("accSamplingFrequency");
    }

    public int getAccSamplingAccuracy() {
        return infoInt("accSamplingAccuracy");
    }

    private String infoString(String key) {
        if (deviceInfo == null || deviceInfo.get(key) == null) {
            return null;
        }
        // String.valueOf lets number or boolean values be read as well. Trimming lets " 250 "
        // parse as 250.
        return String.valueOf(deviceInfo.get(key)).trim();
    }

    /** A missing or non-numeric field gives 0. */
    private int infoInt(String key) {
        String value = infoString(key);
        if (value == null) {
            return 0;
        }
        try {
            // For example, "250" gives 250 and "250Hz" gives 0.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "1" or "true" (any case) is set; anything else, or a missing field, is not. */
    private boolean infoFlag(String key) {
        String value = infoString(key);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Device)) {
            return false;
        }
        Device other = (Device) o;
        // "aa:bb" and "AA:BB" count as the same device, and two devices with null ids are equal.
        return id != null ? id.equalsIgnoreCase(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        // Upper-casing matches the case-insensitive equals, so equal devices hash alike in maps
        // and sets.
        return id != null ? id.toUpperCase().hashCode() : 0;
    }

    @Override
    public String toString() {
        // Shows the derived model from getModel, not only the stored field.
        return "Device{id='" + id + "', name='" + name + "', rssi=" + rssi + ", sn='" + sn
                + "', fwVersion='" + fwVersion + "', hwVersion='" + hwVersion + "', model=" + getModel() + "}";
    }
}
