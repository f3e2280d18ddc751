/*
 * Stores a user note tied to an account and an event time, persisted through ORMLite and passed
 * between components as a Parcelable. The tag ids in tags are an IntArray without a DatabaseField
 * annotation, so only tagsString is a stored column. getTag turns a tag id into display text. The
 * Parcel constructor must read fields in the same order writeToParcel writes them.
 */
package com.brirotro.cardiacscout.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.brirotro.cardiacscout.R
import kotlin.jvm.JvmField

@DatabaseTable(tableName = "NoteModel")
class NoteModel : Parcelable {

    companion object {

        /**
         * Column names for queries, equal to the field names ORMLite uses as default column names.
         */
        val COLUMN_ACCOUNTID = "accountId"
        val COLUMN_EVENTRECORDTIME = "eventRecordTime"
        val COLUMN_ISSYNC = "sync"

        /**
         * Maps tag ids 1 to 6 to string resources; any other id, including 0 or a negative one,
         * yields an empty string.
         */
        fun getTag(context: Context, id: Int): String {
            return when (id) {
                1 -> context.getString(R.string.note_tag_1)
                2 -> context.getString(R.string.note_tag_2)
                3 -> context.getString(R.string.note_tag_3)
                4 -> context.getString(R.string.note_tag_4)
                5 -> context.getString(R.string.note_tag_5)
                6 -> context.getString(R.string.note_tag_6)
                else -> ""
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<NoteModel> = object : Parcelable.Creator<NoteModel> {
            override fun createFromParcel(parcel: Parcel): NoteModel {
                return NoteModel(parcel)
            }

            override fun newArray(size: Int): Array<NoteModel?> {
                return arrayOfNulls(size)
            }
        }


    }

    /**
     * Assigned by ORMLite on insert; null for notes not yet stored.
     */
    @DatabaseField(generatedId = true)
    var uid: Int? = null

    @DatabaseField
    var accountId: String? = null

    @DatabaseField
    var eventRecordTime: Long? = null

    @DatabaseField
    var message: String? = null

    var tags: IntArray? = null

    @Expose(serialize = false, deserialize = false)
    @DatabaseField()
    var tagsString: String? = null

    @DatabaseField
    var recordTime: Long? = null

    @DatabaseField
    var sync: Boolean = false

    constructor() : super()

    /**
     * recordTime starts equal to eventRecordTime, so NoteModel(id, 1000L) sets both fields to
     * 1000.
     */
    constructor(accountId: String, eventRecordTime: Long) : this() {
        this.accountId = accountId
        this.eventRecordTime = eventRecordTime
        this.recordTime = eventRecordTime
    }

    /**
     * Read order mirrors writeToParcel; readValue keeps the nullable uid and times null-safe, and
     * sync is decoded from a 1 or 0 byte.
     */
    constructor(`in`: Parcel) : super() {
        uid = `in`.readValue(Int::class.java.getClassLoader()) as? Int
        accountId = `in`.readString()
        eventRecordTime = `in`.readValue(Long::class.java.getClassLoader()) as? Long
        message = `in`.readString()
        tags = `in`.createIntArray()
        tagsString = `in`.readString()
        recordTime = `in`.readValue(Long::class.java.getClassLoader()) as? Long
        sync = `in`.readByte() != 0.toByte()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(uid)
        dest.writeString(accountId)
        dest.writeValue(eventRecordTime)
        dest.writeString(message)
        dest.writeIntArray(tags)
        dest.writeString(tagsString)
        dest.writeValue(recordTime)
        dest.writeByte((if (sync) 1 else 0).toByte())
    }
}
