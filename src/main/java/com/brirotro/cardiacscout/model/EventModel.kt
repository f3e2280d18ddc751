/*
 * EventModel is one heart event for an account and device that ORMLite stores and that can be
 * passed as a Parcelable. Only fields marked @DatabaseField become columns, so eventTypeString
 * carries the type into the table and the companion's column-name constants are used to query it.
 * The Parcel constructor and writeToParcel must handle the same fields in the same order. The
 * secondary constructor builds a new event that is not yet marked or synced. The companion turns
 * event types into network strings and turns start/end times into duration text.
 */
package com.brirotro.cardiacscout.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import app.ui.util.Clock
import com.google.gson.annotations.Expose
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.brirotro.cardiacscout.R
import com.brirotro.sdk.model.Device
import com.brirotro.sdk.model.Event
import kotlin.jvm.JvmField

@DatabaseTable(tableName = "EventModel")
class EventModel() : Parcelable {
    @DatabaseField(generatedId = true)
    var uid: Int? = null

    @DatabaseField
    var accountId: String? = null

    @DatabaseField
    var deviceId: String? = null

    @DatabaseField
    var deviceName: String? = null

    /**
     * Not a column, so the type is not stored from here. eventTypeString takes its value once, at
     * construction, and does not follow later changes. Code that sets eventType must also set
     * eventTypeString, as the secondary constructor does.
     */
    var eventType: Event.EventType = Event.EventType.Unknown

    @Expose(serialize = false, deserialize = false)
    @DatabaseField
    var eventTypeString: String = eventType.toString()

    @DatabaseField
    var startTime: Long? = null

    @DatabaseField
    var endTime: Long? = null

    @DatabaseField
    var recordTime: Long? = null

    @DatabaseField
    var hr: Int? = null

    @DatabaseField
    var isMark: Boolean = false

    @DatabaseField
    var sourceType: SourceType = SourceType.Body

    var eventData: List<HealthData>? = null

    @DatabaseField
    var sync: Boolean = false

    var noteModel: NoteModel? = null

    @DatabaseField
    var extras: String? = null


    enum class SourceType {
        Body, Handhold
    }

    /**
     * Reads must follow writeToParcel's order exactly. Nullable boxed fields use readValue with
     * as?, so a written null comes back as null. eventType, sourceType and eventTypeString are
     * forced non-null and throw if a null was written.
     */
    constructor(parcel: Parcel) : this() {
        uid = parcel.readValue(Int::class.java.classLoader) as? Int
        accountId = parcel.readString()
        deviceId = parcel.readString()
        deviceName = parcel.readString()
        eventType = parcel.readValue(Event.EventType::class.java.classLoader) as Event.EventType
        eventTypeString = parcel.readString()!!
        startTime = parcel.readValue(Long::class.java.classLoader) as? Long
        endTime = parcel.readValue(Long::class.java.classLoader) as? Long
        recordTime = parcel.readValue(Long::class.java.classLoader) as? Long
        hr = parcel.readValue(Int::class.java.classLoader) as? Int
        isMark = parcel.readByte() != 0.toByte()
        sourceType =
            parcel.readValue(SourceType::class.java.classLoader) as SourceType
        // Pairs with writeTypedList. A null list written there is read back as null.
        eventData = parcel.createTypedArrayList(HealthData.CREATOR)
        sync = parcel.readByte() != 0.toByte()
        noteModel = parcel.readParcelable(NoteModel::class.java.classLoader)
        extras = parcel.readString()
    }

    /**
     * Builds an event that is not marked, comes from the Body source and is not synced.
     */
    constructor(
        account: Account,
        device: Device,
        eventType: Event.EventType,
        startTime: Long,
        endTime: Long,
        hr: Int,
        eventData: ArrayList<HealthData>?,
        extras: String?
    ) : this() {
        this.accountId = account.accountId
        deviceId = device.id
        deviceName = device.name
        this.eventType = eventType
        this.eventTypeString = eventType.toString()
        this.startTime = startTime
        this.endTime = endTime
        // recordTime starts equal to startTime. It is the column that COLUMN_RECORDTIME refers to.
        this.recordTime = startTime
        this.hr = hr
        isMark = false

        this.eventData = eventData
        sourceType =
            SourceType.Body
        // The note is keyed by account and start time. This throws if account.accountId is null.
        noteModel = NoteModel(this.accountId!!, startTime)
        sync = false
        this.extras = extras
    }

    /**
     * Turns the type into localized text. Any type not listed falls back to R.string.unknown.
     */
    fun formatEvent(context: Context): String {
        return when (eventType) {
            Event.EventType.Unclassified -> context.getString(
                R.string.unclassified
            )
            Event.EventType.Normal -> context.getString(R.string.normal)
            Event.EventType.AFib -> context.getString(R.string.afib_full)
            Event.EventType.Unknown -> context.getString(R.string.unknown)
            Event.EventType.Activity -> context.getString(R.string.activity)
            Event.EventType.Pause -> context.getString(R.string.pause)
            else -> context.getString(R.string.unknown)
        }
    }

    fun formatNetEvent(): String {
        return formatNetEvent(eventType)
    }

    /**
     * The field order here is the layout the Parcel constructor expects. Add or move fields in
     * both places together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(uid)
        parcel.writeString(accountId)
        parcel.writeString(deviceId)
        parcel.writeString(deviceName)
        parcel.writeValue(eventType)
        parcel.writeString(eventTypeString)
        parcel.writeValue(startTime)
        parcel.writeValue(endTime)
        parcel.writeValue(recordTime)
        parcel.writeValue(hr)
        parcel.writeByte(if (isMark) 1 else 0)
        parcel.writeValue(sourceType)
        parcel.writeTypedList(eventData)
        parcel.writeByte(if (sync) 1 else 0)
        parcel.writeParcelable(noteModel, flags)
        parcel.writeString(extras)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<EventModel> {
            override fun createFromParcel(parcel: Parcel): EventModel {
                return EventModel(parcel)
            }

            override fun newArray(size: Int): Array<EventModel?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * These are column names for ORMLite queries. Each must match a field name above;
         * COLUMN_EVENTTYPE points at the string column, not at eventType.
         */
        var COLUMN_ACCOUNTID = "accountId"
        var COLUMN_RECORDTIME = "recordTime"
        var COLUMN_ISMARK = "isMark"
        var COLUMN_ISSYNC = "sync"
        var COLUMN_EVENTTYPE = "eventTypeString"

        var ECG_MAX = 250;

        /**
         * Gives the string used for the type on the network. Unclassified becomes "classified",
         * and any type not listed becomes "Unknown".
         */
        fun formatNetEvent(eventType: Event.EventType): String {
            return when (eventType) {
                Event.EventType.Unclassified -> "classified"
                Event.EventType.Normal -> "Normal"
                Event.EventType.AFib -> "AF"
                Event.EventType.Activity -> "Activity"
                Event.EventType.Pause -> "Pause"
                else -> "Unknown"
            }
        }

        /**
         * Returns an empty string when either time is null or endTime is before startTime.
         */
        fun formatTimeOffset(context: Context, event: EventModel): String {
            var sOffset = ""
            if (event.endTime != null && event.startTime != null && event.endTime!! >= event.startTime!!) {
                val offset: Long = event.endTime!! - event.startTime!!
                var day: Long = 0
                var hour: Long = 0
                var min: Long = 0
                var sec: Long = 0
                // At 60 s or more, each unit comes from integer division of what remains after the
                // larger units are removed, so parts are truncated. Below 60 s, the seconds are
                // rounded instead. For example, 59,600 ms gives sec = 60 with no minutes.
                if (offset / 1000.0 >= 60) {
                    day = offset / Clock.dayMillis
                    hour = (offset - day * Clock.dayMillis) / Clock.hourMillis
                    min =
                        (offset - day * Clock.dayMillis - hour * Clock.hourMillis) / Clock.minuteMillis
                    sec = (offset - day * Clock.dayMillis - hour * Clock.hourMillis - min * Clock.minuteMillis) / Clock.secondMillis
                } else {
                    day = 0
                    hour = 0
                    min = 0
                    sec = Math.round(offset / 1000.0)
                }
                // Days are folded into hours: 90,000,000 ms (1 day, 1 hour) is formatted with
                // hour = 25 and min = 0.
                sOffset = if (day > 0L) {
                    context.getString(R.string.history_time_format5, day * 24 + hour, min)
                } else if (hour > 0L) {
                    context.getString(R.string.history_time_format5, hour, min)
                } else if (min > 0L) {
                    // Under an hour the text shows minutes and seconds, and the leftover seconds
                    // are kept.
                    context.getString(R.string.history_time_format4, min, sec)
                } else {
                    // Reached for offsets under a minute, including 0 ms, which gives sec = 0.
                    context.getString(R.string.history_time_format3, sec)
                }
            }
            return sOffset
        }
    }

}
