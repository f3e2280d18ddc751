/*
 * Holds one heart-rate sample record for an account and device, stored as an ORMLite row and
 * passed between Android components as a Parcelable. The sample constructor copies account and
 * device identity, then iniMap unpacks the SampleData entries into fields and scales the raw ECG
 * integers into floats. The array fields have no DatabaseField annotation, so only their String
 * counterparts are table columns. The Parcel constructor and writeToParcel must list the fields in
 * the same order, because each reads back exactly what the other wrote.
 */
package com.brirotro.cardiacscout.model

import android.os.Parcel
import android.os.Parcelable
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.brirotro.sdk.model.Motion
import com.brirotro.sdk.model.SampleData
import kotlin.jvm.JvmField

@DatabaseTable(tableName = "HealthData")
class HealthData : Parcelable {

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android looks up to rebuild parcelled
         * instances.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<HealthData> = object : Parcelable.Creator<HealthData> {
            override fun createFromParcel(source: Parcel): HealthData {
                return HealthData(source)
            }

            override fun newArray(size: Int): Array<HealthData?> {
                return arrayOfNulls(size)
            }
        }

        val COLUMN_ACCOUNTID = "accountId"
        val COLUMN_RECORDTIME = "recordTime"
        val COLUMN_ISSYNC = "sync"
    }

    /**
     * Generated primary key that ORMLite fills on insert, so it stays null until the row is
     * created.
     */
    @com.google.gson.annotations.Expose(serialize = false, deserialize = false)
    @DatabaseField(generatedId = true)
    var uid: Int? = null

    @DatabaseField
    var accountId: String? = null

    @DatabaseField
    var deviceId: String? = null

    @DatabaseField
    var deviceName: String? = null

    @DatabaseField
    var activity: Boolean = false

    /**
     * Without DatabaseField this array is not stored; only the LONG_STRING column rriString below
     * is.
     */
    var rri: IntArray? = null

    @com.google.gson.annotations.Expose(serialize = false, deserialize = false)
    @DatabaseField(dataType = DataType.LONG_STRING)
    var rriString: String? = null

    var rwl: IntArray? = null

    @com.google.gson.annotations.Expose(serialize = false, deserialize = false)
    @DatabaseField(dataType = DataType.LONG_STRING)
    var rwlString: String? = null

    /**
     * Computed in iniMap as raw integer divided by magnification; not persisted directly.
     */
    var ecg: FloatArray? = null

    @com.google.gson.annotations.Expose(serialize = false, deserialize = false)
    @DatabaseField(dataType = DataType.LONG_STRING)
    var ecgString: String? = null

    var acc: Array<Motion>? = null

    @com.google.gson.annotations.Expose(serialize = false, deserialize = false)
    @DatabaseField(dataType = DataType.LONG_STRING)
    var accString: String? = null

    @DatabaseField
    var leadOn: Boolean = true

    @DatabaseField
    var hr: Int? = null

    @DatabaseField
    var recordTime: Long? = null

    /**
     * iniMap resets this to false, so each record built from a sample starts unsynced.
     */
    @com.google.gson.annotations.Expose(serialize = false, deserialize = false)
    @DatabaseField
    var sync: Boolean = false

    @DatabaseField
    var isFlash: Boolean = false

    @DatabaseField
    var magnification: Int = 1000


    constructor() : super()

    /**
     * Reads SampleData by key name. The magnification, leadOn and flash entries are cast to
     * non-null types, so the sample must contain them or the cast throws; the other entries may be
     * absent and leave null.
     */
    private fun iniMap(sample: SampleData) {

        // Must be set before the ECG loop below, which divides by it.
        magnification = (sample.getData("magnification") as Int).toInt()
        this.rri = sample.getData("rri") as IntArray?
        val ecg = sample.getData("ecg") as IntArray?
        // raw ECG samples are scaled down by the magnification factor
        val ecgData: FloatArray? = if (ecg != null) {
            val ecgTmpData = ArrayList<Float>(ecg.size)
            for (i in ecg) {
                // Each value is converted to Float before dividing, so the fraction is kept: with
                // magnification 1000, a raw 1500 becomes 1.5f.
                ecgTmpData.add(i.toFloat() / magnification)
            }
            ecgTmpData.toFloatArray()
        } else {
            null
        }
        this.ecg = ecgData
        this.acc = sample.getData("acc") as Array<Motion>?
        this.rwl = sample.getData("rwl") as IntArray?
        this.leadOn = sample.getData("leadOn") as Boolean
        this.recordTime = sample.getData("time") as Long?
        this.hr = sample.getData("HR") as Int?

        isFlash = sample.getData("flash") as Boolean

        // Overwritten only when present, so a sample without an activity entry keeps the default
        // false.
        if (sample.getData("activity") != null) {
            activity = sample.getData("activity") as Boolean
        }

        sync = false
    }

    constructor(account: Account, deviceDO: DeviceModel, sample: SampleData) : this() {

        this.accountId = account.accountId
        this.deviceId = deviceDO.id
        this.deviceName = deviceDO.name
        iniMap(sample)
    }

    /**
     * Reads in writeToParcel's order; createIntArray and createFloatArray return null for arrays
     * written as null.
     */
    constructor(`in`: Parcel) : super() {
        uid = `in`.readValue(Int::class.java.getClassLoader()) as? Int
        accountId = `in`.readString()
        deviceId = `in`.readString()
        deviceName = `in`.readString()
        activity = `in`.readByte() != 0.toByte()
        rri = `in`.createIntArray()
        rriString = `in`.readString()
        rwl = `in`.createIntArray()
        rwlString = `in`.readString()
        ecg = `in`.createFloatArray()
        ecgString = `in`.readString()
        // readArray yields Array<Any?>, so each element is cast back to Motion; a null array stays
        // null.
        acc = `in`.readArray(Motion::class.java.classLoader)?.map { it as Motion }?.toTypedArray()
        accString = `in`.readString()
        leadOn = `in`.readByte() != 0.toByte()
        hr = `in`.readValue(Int::class.java.classLoader) as? Int
        recordTime = `in`.readValue(Long::class.java.classLoader) as? Long
        sync = `in`.readByte() != 0.toByte()
        isFlash = `in`.readByte() != 0.toByte()
        magnification = `in`.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Booleans go out as one byte, 1 or 0, matching the != 0 checks on the read side; writeValue
     * tags each nullable number with its type, so null survives the round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(uid)
        dest.writeString(accountId)
        dest.writeString(deviceId)
        dest.writeString(deviceName)
        dest.writeByte((if (activity) 1 else 0).toByte())
        dest.writeIntArray(rri)
        dest.writeString(rriString)
        dest.writeIntArray(rwl)
        dest.writeString(rwlString)
        dest.writeFloatArray(ecg)
        dest.writeString(ecgString)
        dest.writeArray(acc)
        dest.writeString(accString)
        dest.writeByte((if (leadOn) 1 else 0).toByte())
        dest.writeValue(hr)
        dest.writeValue(recordTime)
        dest.writeByte((if (sync) 1 else 0).toByte())
        dest.writeByte((if (isFlash) 1 else 0).toByte())
        dest.writeInt(magnification)
    }

}
