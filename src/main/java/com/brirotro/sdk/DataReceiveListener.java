package com.brirotro.sdk;

import com.brirotro.sdk.model.Device;

import java.util.Map;

/**
 * Data decoded from a patch's notifications. Maps carry the value under "data" (a SampleData,
 * EcgRecord, Event or BatteryInfo).
 */
public interface DataReceiveListener {

    void onReceiveData(Device device, Map<String, Object> data);

    default void onReceiveRawData(Device device, Map<String, Object> data) {
    }

    default void onBatteryChange(Device device, Map<String, Object> data) {
    }

    default void onReceiveSimpleData(Device device, Map<String, Object> data) {
    }

    default void onLeadStatusChange(Device device, boolean leadOff) {
    }

    default void onFlashUploadFinish(Device device) {
    }
}
