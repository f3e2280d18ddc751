/*
 * Converts event records to and from JSON text with Gson's streaming JsonReader and JsonWriter,
 * building every string in memory. encodeEvent writes one flat event object. Its "eventdata" field
 * holds the sample list as a separate JSON array string, which encodeHealthData builds by calling
 * writeHealthData and the rri, ecg and acc writers for each entry. decodeEvent reads event fields
 * from a top-level "data" object and passes the "eventdata" string to parseHealthData, which
 * rebuilds the HealthData entries. The object keeps no state between calls, and each call owns its
 * own stream, reader or writer.
 */
package app.zalvivel

import app.api.ApiConfig
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.model.HealthData
import com.brirotro.cardiacscout.model.NoteModel
import com.brirotro.sdk.model.Event
import com.brirotro.sdk.model.Motion
import java.io.ByteArrayOutputStream
import java.util.Locale

object EventCodec {
    /**
     * Parses a JSON array of sample objects into HealthData entries, each marked leadOn. Every
     * handled key ends with return@let, so control reaches the trailing skipValue only for keys
     * without a branch, which keeps the reader positioned on the next name. An input of "[]"
     * yields an empty list, and a malformed token makes JsonReader throw out of this method.
     */
    private fun parseHealthData(json: String): ArrayList<HealthData> = ArrayList<HealthData>().also { listData ->
        json.toByteArray().inputStream().reader().let { inputStream ->
            JsonReader(inputStream).run {
                beginArray()
                while (hasNext()) {
                    HealthData().also {
                        it.leadOn = true
                        beginObject()
                        while (hasNext()) {
                            nextName().let { name ->
                                if (peek() == JsonToken.NULL) {
                                    skipValue()
                                    return@let
                                }
                                when (name) {
                                    "ecg" -> {
                                        ArrayList<Float>().apply {
                                            beginArray()
                                            while (hasNext()) {
                                                add(nextDouble().toFloat())
                                            }
                                            endArray()
                                            // An empty "ecg" array leaves ecg unset rather than
                                            // assigning a zero-length array, matching writeEcg,
                                            // which writes no key for an empty array.
                                            if (isNotEmpty()) {
                                                it.ecg = toFloatArray()
                                            }
                                        }
                                        return@let
                                    }
                                    "acc" -> {
                                        ArrayList<Motion>().apply {
                                            beginArray()
                                            while (hasNext()) {
                                                beginObject()
                                                // Missing axes default to 0, so {"x":5} becomes
                                                // Motion(5, 0, 0), and the axes may come in any
                                                // order.
                                                var x = 0
                                                var y = 0
                                                var z = 0
                                                while (hasNext()) {
                                                    when (nextName() ?: continue) {
                                                        "x" -> x = nextInt()
                                                        "y" -> y = nextInt()
                                                        "z" -> z = nextInt()
                                                    }
                                                }
                                                endObject()
                                                add(Motion(x, y, z))
                                            }
                                            endArray()
                                            if (isNotEmpty()) {
                                                it.acc = toTypedArray()
                                            }
                                        }
                                        return@let
                                    }
                                    "rri" -> {
                                        ArrayList<Int>().apply {
                                            beginArray()
                                            while (hasNext()) {
                                                add(nextInt())
                                            }
                                            endArray()
                                            if (isNotEmpty()) {
                                                it.rri = toIntArray()
                                            }
                                        }
                                        return@let
                                    }
                                    "HR" -> {
                                        it.hr = nextInt()
                                        return@let
                                    }

                                    "deviceId", "deviceMac" -> {
                                        // "deviceId" and "deviceMac" fill the same field, so
                                        // samples written by writeHealthData under "deviceMac" are
                                        // read back into deviceId.
                                        it.deviceId = nextString()
                                        // The device name is taken from the id until a
                                        // deviceSn, written after it, names the device.
                                        it.deviceName = it.deviceId
                                        return@let
                                    }
                                    "deviceSn" -> {
                                        it.deviceName = nextString()
                                        return@let
                                    }

                                    "accountId" -> {
                                        it.accountId = nextString()
                                        return@let
                                    }

                                    "timestamp" -> {
                                        // The sample's "timestamp" goes to recordTime, the same
                                        // field that writeHealthData writes back as "timestamp".
                                        it.recordTime = nextLong()
                                        return@let
                                    }
                                }
                                // Reached only for keys without a branch, and skipValue discards
                                // the value whatever its type, including nested arrays or objects.
                                skipValue()
                            }
                        }
                        endObject()
                        listData.add(it)
                    }
                }
                endArray()
            }
        }
    }

    /**
     * Serialises an EventModel as one flat JSON object and returns it as a UTF-8 string. The
     * samples are encoded first with ECG enabled and stored as a string value, so "eventdata"
     * carries escaped JSON text rather than a nested array. That value is "" when eventData is
     * null or empty.
     */
    fun encodeEvent(eventModel: EventModel): String {
        // 1024 is only the starting capacity, and the buffer grows for larger events.
        return ByteArrayOutputStream(1024 * 1).use { os ->
            os.writer().use { writer ->
                val jsWriter = JsonWriter(writer)
                val healthData = encodeHealthData(eventModel.eventData, true)
                jsWriter.beginObject()
                jsWriter.name("accountId").value(eventModel.accountId)
                jsWriter.name("deviceMac").value(eventModel.deviceId)
                jsWriter.name("deviceSn").value(eventModel.deviceName)
                jsWriter.name("eventType").value(eventModel.formatNetEvent())
                // Heart rate is written as a quoted string, so hr 72 becomes "72", unlike the
                // numeric "HR" written for each sample.
                jsWriter.name("heartRate").value("${eventModel.hr}")
                jsWriter.name("startTime").value(eventModel.startTime)
                jsWriter.name("endTime").value(eventModel.endTime)
                jsWriter.name("recordTime").value(eventModel.recordTime)
                jsWriter.name("eventdata").value(healthData)
                jsWriter.name("sourceType").value(eventModel.sourceType.toString())
                // "extras" is left out entirely when null or empty, rather than written as null or
                // "".
                if (!eventModel.extras.isNullOrEmpty()) {
                    jsWriter.name("extras").value(eventModel.extras)
                }
                jsWriter.endObject()
                // The stream writer buffers characters, so flush must run before toByteArray reads
                // os. Without it the tail of the JSON could be missing.
                jsWriter.flush()
                jsWriter.close()
                os.toByteArray().toString(Charsets.UTF_8)
            }
        }
    }

    /**
     * Returns the samples as a JSON array string, or "" with no brackets at all for a null or
     * empty list. allEcg gates ECG output for the whole list, while the other fields are written
     * for every entry.
     */
    fun encodeHealthData(eventData: List<HealthData>?, allEcg: Boolean) = if (eventData.isNullOrEmpty()) {
        ""
    } else {
        ByteArrayOutputStream(1024 * 1).use { os ->
            os.writer().use { writer ->
                JsonWriter(writer).apply {
                    beginArray()
                    // With allEcg true, only entries at index 0 through 120 (121 entries) carry
                    // ECG, so a 200-entry list sends ECG for 121 of them. With allEcg false, none
                    // do.
                    eventData.forEachIndexed { index, item ->
                        // ECG samples are only written for the leading entries
                        writeHealthData(this, item, allEcg && index <= 120)
                    }
                    endArray()
                    flush()
                    close()
                }
                os.toByteArray().toString(Charsets.UTF_8)
            }
        }
    }

    /**
     * Writes one sample object in a fixed key order. rri, ecg and acc appear only when present and
     * non-empty, so parseHealthData finds them absent rather than as empty arrays.
     */
    private fun writeHealthData(writer: JsonWriter, data: HealthData, allEcg: Boolean) {
        writer.beginObject()
        writer.name("accountId").value(data.accountId)
        writer.name("deviceMac").value(data.deviceId)
        writer.name("deviceSn").value(data.deviceName)
        writeRri(writer, data.rri)
        if (allEcg) {
            writeEcg(writer, data.ecg)
        }
        writeAcc(writer, data.acc)
        // leadStatus is always written as 2, whatever the sample holds. parseHealthData ignores
        // this key and sets leadOn instead.
        writer.name("leadStatus").value(2L)
        writer.name("HR").value(data.hr)
        writer.name("timestamp").value(data.recordTime)
        writer.endObject()
    }

    private fun writeRri(writer: JsonWriter, rri: IntArray?) {
        if (rri == null || rri.isEmpty()) return
        writer.name("rri")
        writer.beginArray()
        rri.forEach {
            writer.value(it)
        }
        writer.endArray()
    }

    /**
     * Writes ECG samples as strings rather than numbers. Only four significant digits survive, so
     * 1.23456f is sent as "1.235e+00". A null or empty array writes no key.
     */
    private fun writeEcg(writer: JsonWriter, ecg: FloatArray?) {
        if (ecg == null || ecg.isEmpty()) return
        writer.name("ecg")
        writer.beginArray()
        ecg.forEach {
            // Each sample becomes a string in scientific notation with three decimals, e.g.
            // 0.0123f gives "1.230e-02", always with a decimal point (Locale.US).
            writer.value(String.format(Locale.US, "%.3e", it))
        }
        writer.endArray()
    }

    /**
     * Writes accelerometer samples as an array of x, y, z objects, or nothing for a null or empty
     * array.
     */
    private fun writeAcc(writer: JsonWriter, acc: Array<Motion>?) {
        if (acc.isNullOrEmpty()) return
        writer.name("acc")
        writer.beginArray()
        acc.forEach {
            writeMotion(writer, it)
        }
        writer.endArray()
    }

    /**
     * Keys always go out in x, y, z order, and parseHealthData accepts them in any order.
     */
    private fun writeMotion(writer: JsonWriter, motion: Motion) {
        with(writer) {
            beginObject()
            name("x").value(motion.x)
            name("y").value(motion.y)
            name("z").value(motion.z)
            endObject()
        }
    }

    /**
     * Reads an event whose fields sit under a top-level "data" key and skips every other top-level
     * key, so input without "data" gives a model holding only its initial values. The model and
     * its NoteModel start with sync set to true, and fields sent as JSON null keep their initial
     * values. Malformed input throws from the reader after the finally block has closed it.
     * Otherwise the method returns obj and never null.
     */
    fun decodeEvent(text: String): EventModel? {
        lateinit var obj: EventModel
        text.toByteArray().inputStream().reader().use { inputStream ->
            JsonReader(inputStream).apply {
                // The model and its note are created before parsing because the branches below
                // write straight into them, and the !! reads rely on noteModel being set here.
                obj = EventModel().also { m ->
                    m.sync = true
                    m.noteModel = NoteModel().also { note ->
                        note.sync = true
                    }
                }
                try {
                    beginObject()
                    while (hasNext()) {
                        nextName()?.run {
                            when (this) {
                                "data" -> {
                                    beginObject()
                                    while (hasNext()) {
                                        nextName().let { name ->
                                            if (peek() == JsonToken.NULL) {
                                                skipValue()
                                                return@let
                                            }
                                            when (name) {
                                                "deviceMac" -> {
                                                    obj.deviceId = nextString()
                                                }
                                                "deviceSn" -> {
                                                    obj.deviceName = nextString()
                                                }
                                                "eventType" -> {
                                                    // Maps received labels to enum values, so "AF"
                                                    // becomes AFib and "classified" becomes
                                                    // Unclassified, while any other label becomes
                                                    // Unknown.
                                                    obj.eventType = nextString()?.let {
                                                        when (it) {
                                                            "Normal" -> Event.EventType.Normal
                                                            "Activity" -> Event.EventType.Activity
                                                            "classified" -> Event.EventType.Unclassified
                                                            "AF" -> Event.EventType.AFib
                                                            "Pause" -> Event.EventType.Pause
                                                            else -> Event.EventType.Unknown
                                                        }
                                                    } ?: Event.EventType.Unknown
                                                    // eventTypeString stores the enum name, so a
                                                    // received "AF" yields "AFib" rather than the label
                                                    // itself.
                                                    obj.eventTypeString = obj.eventType.name
                                                }
                                                "recordTime" ->
                                                    obj.recordTime = nextLong().also {
                                                        // The event's recordTime is copied to the note, just
                                                        // as startTime below becomes the note's
                                                        // eventRecordTime, so the note carries the event's
                                                        // times.
                                                        obj.noteModel!!.recordTime = it
                                                    }

                                                "startTime" ->
                                                    obj.startTime = nextLong().also {
                                                        obj.noteModel!!.eventRecordTime = it
                                                    }

                                                "endTime" -> {
                                                    obj.endTime = nextLong()
                                                }
                                                "eventdata" -> {
                                                    // eventdata arrives as a string containing JSON, the
                                                    // same form encodeEvent writes, and parseHealthData
                                                    // parses it in a separate reader.
                                                    obj.eventData = parseHealthData(nextString())
                                                }
                                                "heartRate" ->
                                                    obj.hr = nextInt()

                                                "marked" ->
                                                    obj.isMark = nextBoolean()

                                                "accountId" ->
                                                    obj.accountId = nextString().also {
                                                        obj.noteModel!!.accountId = it
                                                    }

                                                "tags" -> {
                                                    // Tags are stored twice on the note: as an int array
                                                    // and as Gson JSON text, so [3, 7] gives "[3,7]". An
                                                    // empty array leaves both unset.
                                                    ArrayList<Int>().apply {
                                                        beginArray()
                                                        while (hasNext()) {
                                                            add(nextInt())
                                                        }
                                                        endArray()
                                                        if (isNotEmpty()) {
                                                            obj.noteModel!!.tags = toIntArray()
                                                            obj.noteModel!!.tagsString = ApiConfig.gson.toJson(this)

                                                        }
                                                    }
                                                }

                                                "sourceType" ->
                                                    obj.sourceType = EventModel.SourceType.Body.also { skipValue() }
                                                "noteContent" ->
                                                    obj.noteModel!!.message = nextString()
                                                else ->
                                                    skipValue()
                                            }
                                        }
                                    }

                                    endObject()
                                }
                                else -> {
                                    // Top-level keys other than "data" are consumed whole,
                                    // whatever their value type.
                                    skipValue()
                                }
                            }
                        }
                    }
                    endObject()
                } finally {
                    // close runs in finally, so the reader is released even when a read throws,
                    // and the exception still reaches the caller.
                    close()
                }
            }
        }
        return obj
    }

}
