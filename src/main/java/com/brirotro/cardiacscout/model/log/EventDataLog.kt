/*
 * Flattens an SDK Event and the owning Account into a record of plain nullable fields, all filled
 * once in the constructor. The SDK's tag and type enums become fixed strings through the two
 * nested enums, and any unmatched value becomes "Unknown". The flash boolean becomes 0 or 1
 * through SampleDataLog's shared helper.
 */
package com.brirotro.cardiacscout.model.log

import com.brirotro.cardiacscout.model.Account
import com.brirotro.sdk.model.Event

class EventDataLog constructor(account: Account, event: Event) {

    enum class EventTag(val tag: String) {
        Unknown("Unknown"),
        Start("Start"),
        Append("Append"),
        End("End")
    }

    enum class EventType(val type: String) {
        Unknown("Unknown"),
        AFib("AFib"),
        Pause("Pause"),
    }

    var accountId: String? = null
    var deviceId: String? = null
    var deviceName: String? = null
    var eventId: Long? = null
    var eventType: String? = null
    var eventTag: String? = null
    var flash: Int? = null
    var startTime: Long? = null
    var endTime: Long? = null
    var extras: String? = null

    init {
        accountId = account.accountId
        deviceId = event.device.id
        deviceName = event.device.name
        deviceName = event.device.name
        // The event's start time also serves as its id, so two events with the same start time get
        // the same eventId.
        eventId = event.startTime
        eventType = formatEventType(event.eventType)
        eventTag = formatEventTag(event.eventTag)
        // A null flash is stored as 0, the same as false.
        flash = SampleDataLog.booleanToInt(event.flash)
        startTime = event.startTime
        endTime = event.endTime
        extras = ""
    }

    /**
     * A null tag and any Event.Tag other than Start, Append or End both give "Unknown".
     */
    private fun formatEventTag(eventTag: Event.Tag?): String {
        return if (eventTag == null) EventTag.Unknown.tag
        else when (eventTag) {
            Event.Tag.Start -> EventTag.Start.tag
            Event.Tag.Append -> EventTag.Append.tag
            Event.Tag.End -> EventTag.End.tag
            else -> EventTag.Unknown.tag
        }
    }

    /**
     * AFib and Pause keep their names, and every other event type is stored as "Unknown".
     */
    private fun formatEventType(eventType: Event.EventType): String {
        return when (eventType) {
            Event.EventType.AFib -> EventType.AFib.type
            Event.EventType.Pause -> EventType.Pause.type
            else -> EventType.Unknown.type
        }
    }
}
