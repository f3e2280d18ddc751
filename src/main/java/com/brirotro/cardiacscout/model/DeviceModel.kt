/*
 * A Serializable app-side view of an SDK Device. The Device constructor copies id, name, signal
 * strength and versions and keeps the native object; the id-only constructor leaves the rest at
 * defaults.
 */
package com.brirotro.cardiacscout.model

import com.brirotro.sdk.model.BatteryInfo
import com.brirotro.sdk.model.Device
import java.io.Serializable

class DeviceModel: Serializable {
    companion object {
        const val COLMOUNT_ID = "id"
        const val COLMOUNT_NAME = "name"
    }

    var id: String = ""
    var name: String? = null
    var rssi: Int = 0
    var fwVersion: String? = null
    var hwVersion: String? = null
    /**
     * Neither constructor fills batteryInfo or leadOn, so callers must set them afterwards.
     */
    var batteryInfo: BatteryInfo? = null
    var leadOn: Boolean = false
    var deviceNative: Device? = null

    constructor(id: String) {
        this.id = id
    }

    /**
     * Delegates to the id constructor first, so id is set before the remaining fields are copied.
     */
    constructor(device: Device): this(device.id) {
        deviceNative = device
        name = device.name
        rssi = device.rssi
        fwVersion = device.fwVersion
        hwVersion = device.hwVersion
    }

    override fun toString(): String {
        return "DeviceModel(id='$id', name=$name, rssi=$rssi, fwVersion=$fwVersion, hwVersion=$hwVersion, batteryInfo=$batteryInfo, leadOn=$leadOn, deviceNative=$deviceNative)"
    }
}
