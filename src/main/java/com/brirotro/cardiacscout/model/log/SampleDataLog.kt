/*
 * Flattens one SampleData reading and the owning Account into a record of plain fields, all filled
 * in the constructor. Each field comes from looking up a SampleData entry by string key and
 * casting it to the expected type. Booleans are stored as 0 or 1, the device model as a fixed
 * string, and each accelerometer Motion as a row of x, y and z ints. The companion helper is also
 * used by EventDataLog.
 */
package com.brirotro.cardiacscout.model.log

import app.ui.util.Clock
import com.brirotro.cardiacscout.model.Account
import com.brirotro.sdk.model.DeviceModel
import com.brirotro.sdk.model.Motion
import com.brirotro.sdk.model.SampleData

class SampleDataLog constructor(account: Account, sampleData: SampleData) {

    companion object {
        /**
         * Maps true to 1, and maps both false and null to 0, so a missing flag reads the same as a
         * false one.
         */
        fun booleanToInt(b: Boolean?): Int {
            return b?.let { if (it) 1 else 0 } ?: 0
        }
    }

    enum class DeviceType(val type: String) {
        Unknown("Unknown"),
        VV310("VV310"),
        VV330("VV330"),
    }

    var accountId: String? = null
    var deviceId: String? = null
    var deviceName: String? = null
    var deviceType: String? = null
    var rri: IntArray? = null
    var rwl: IntArray? = null
    var ecg: IntArray? = null
    var acc: Array<IntArray>? = null
    var magnification: Int? = null
    var activity: Int? = null
    var leadOn: Int? = null
    var flash: Int? = null
    var hr: Int? = null
    var rr: Float? = null
    var sf: Int? = null
    var recordTime: Long? = null
    var receiveTime: Long? = null

    init {
        accountId = account.accountId
        deviceId = sampleData.deviceID
        deviceName = sampleData.deviceSN
        deviceType = formatDeviceModel(sampleData.deviceModel)
        // Each lookup uses a nullable cast, so a missing key gives null, while a value of another
        // type throws ClassCastException.
        rri = sampleData.getData("rri") as IntArray?
        rwl = sampleData.getData("rwl") as IntArray?
        ecg = sampleData.getData("ecg") as IntArray?
        acc = (sampleData.getData("acc") as Array<Motion>).map { intArrayOf(it.x, it.y, it.z) }.toTypedArray()
        magnification = sampleData.getData("magnification") as Int?
        activity = booleanToInt(sampleData.getData("activity") as Boolean?)
        leadOn = booleanToInt(sampleData.getData("leadOn") as Boolean?)
        flash = booleanToInt(sampleData.getData("flash") as Boolean?)
        // Further down, sf is set to the ecg array's length, so 250 ECG values give sf 250, and sf
        // stays null when there is no ecg.
        hr = sampleData.getData("HR") as Int?
        rr = sampleData.getData("RR") as Float?
        sf = ecg?.let { it.size }
        recordTime = sampleData.getData("time") as Long?
        receiveTime = Clock.now()
    }

    /**
     * VV310 and VV330 map to their own names, and every other model gives "Unknown".
     */
    private fun formatDeviceModel(deviceMode: DeviceModel): String {
        return when (deviceMode) {
            DeviceModel.VV310 -> DeviceType.VV310.type
            DeviceModel.VV330 -> DeviceType.VV330.type
            else -> DeviceType.Unknown.type
        }
    }
}
