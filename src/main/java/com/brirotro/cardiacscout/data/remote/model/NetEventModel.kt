/*
 * Turns a network event record into the app's EventModel, which carries an attached NoteModel.
 * getEventModel copies the device, timing, heart-rate and mark fields across and maps the event
 * type text to an enum. It fills in a default source, then builds the note from the same account,
 * start time, content and tags. The event and its note are both marked as synced.
 */
package com.brirotro.cardiacscout.data.remote.model

import app.api.ApiConfig
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.model.NoteModel
import com.brirotro.sdk.model.Event

class NetEventModel {

    var deviceMac: String? = null
    var eventdata: String? = null
    var deviceSn: String? = null
    var eventType: String? = null
    var startTime: Long? = null
    var endTime: Long? = null
    var recordTime: Long? = null

    var accountId: String? = null
    var heartRate: Int? = null
    var marked: Boolean = false
    var sourceType: EventModel.SourceType? = null
    var noteContent: String? = null
    var tags: IntArray? = null;


    /**
     * Builds a new EventModel on each call and does not change this object.
     */
    fun getEventModel(): EventModel {

      return EventModel().apply {
            accountId = this@NetEventModel.accountId
            deviceId = this@NetEventModel.deviceMac
            deviceName = this@NetEventModel.deviceSn
            // Matching is exact and case-sensitive. The text "classified" becomes Unclassified,
            // and "AF" becomes AFib. A null value or any other text, such as "af", falls to
            // Unknown.
            eventType = when (this@NetEventModel.eventType) {
                "Unknown" -> Event.EventType.Unknown
                "classified" -> Event.EventType.Unclassified
                "Normal" -> Event.EventType.Normal
                "AF" -> Event.EventType.AFib
                "Activity" -> Event.EventType.Activity
                "Pause" -> Event.EventType.Pause
                else -> Event.EventType.Unknown
            }


            startTime = this@NetEventModel.startTime
            endTime = this@NetEventModel.endTime
            recordTime = this@NetEventModel.recordTime
            hr = this@NetEventModel.heartRate
            isMark = this@NetEventModel.marked
            // When no source is set, the event is treated as Body.
            sourceType = this@NetEventModel.sourceType ?: EventModel.SourceType.Body
            // A note is always attached, even when noteContent and tags are null. The !! means
            // accountId and startTime must not be null here, or this throws a
            // NullPointerException.
            noteModel = (
                NoteModel(
                    this@NetEventModel.accountId!!,
                    this@NetEventModel.startTime!!
                ).apply {
                    message = this@NetEventModel.noteContent
                    tags = this@NetEventModel.tags
                    // The tags are stored twice: as the array and as JSON text made by
                    // ApiConfig.gson.
                    tagsString = ApiConfig.gson.toJson(this@NetEventModel.tags)
                    recordTime = this@NetEventModel.recordTime
                    sync = true
                }
            )
            sync = true
        }
    }


    companion object {


    }

}
