/*
 * Converts a Ticket to and from a JSON object by hand, and requires all 22 keys when reading.
 * fromJson walks the object once and matches each key to its index in the options table. It
 * decodes the value with one of three shared delegate adapters. Only after the object closes does
 * it check that nothing is missing and build the Ticket. toJson writes the same 22 keys in table
 * order. Many JSON keys differ from the property names (group, fullTicketNo, speechTicketNo,
 * called and others), so renaming a key means changing the table, the matching when branch and the
 * toJson line together.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * The Moshi instance is used only here, to look up the three delegate adapters once when the
 * adapter is built; the adapter keeps no other state between calls.
 */
class TicketJsonAdapter(moshi: Moshi) : JsonAdapter<Ticket>() {
    /**
     * A key's position in this list is the index selectName returns, so id is 0 and timestamp is
     * 21. Inserting or reordering an entry shifts every index after it, and each when branch in
     * fromJson must move with it. Names must match the JSON exactly, including case, e.g.
     * "specialrequest" rather than "specialRequests".
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "id",
            "source",
            "group",
            "pax",
            "tel",
            "fullTicketNo",
            "speechTicketNo",
            "specialrequest",
            "called",
            "calltime",
            "seated",
            "seattime",
            "skipped",
            "skiptime",
            "skippedonline",
            "skiponlinetime",
            "memberId",
            "slot",
            "pos",
            "ivrscallstatus",
            "remotequeueid",
            "timestamp"
    )

    /**
     * One String adapter serves all 13 string properties, for reading and writing.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "id")

    /**
     * The primitive int adapter is shared by the five integer properties: queueIndex, pax, slot,
     * pos and remoteQueueId.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType!!, emptySet(),
            "queueIndex")

    /**
     * The primitive boolean adapter is shared by the four flags: isCalled, isSeated, isSkipped and
     * isSkippedFromOnline.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType!!, emptySet(),
            "isCalled")

    /**
     * Each local starts as null, meaning "not seen yet". A key present with a JSON null fails at
     * once in its branch, while a key that never appears is caught only after endObject. If a key
     * repeats, the later value silently overwrites the earlier one.
     */
    override fun fromJson(reader: JsonReader): Ticket? {
        var id: String? = null
        var source: String? = null
        var queueIndex: Int? = null
        var pax: Int? = null
        var tel: String? = null
        var no: String? = null
        var speech: String? = null
        var specialRequests: String? = null
        var isCalled: Boolean? = null
        var callTime: String? = null
        var isSeated: Boolean? = null
        var seatTime: String? = null
        var isSkipped: Boolean? = null
        var skipTime: String? = null
        var isSkippedFromOnline: Boolean? = null
        var skipFromOnlineTime: String? = null
        var memberId: String? = null
        var slot: Int? = null
        var pos: Int? = null
        var ivrsStatus: String? = null
        var remoteQueueId: Int? = null
        var timestamp: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // On a match, selectName consumes the name and returns its index. On -1 the name is
            // left unread, so skipName then skipValue drop both the unknown key and its whole
            // value; e.g. an extra "note": {"a": 1} is ignored.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // reader.path here points at the member just read, so the message locates the
                    // offending value inside the document.
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
                    }
                }
                1 -> {
                    source = stringAdapter.fromJson(reader)
                    if (source == null) {
                        throw JsonDataException("Non-null value 'source' was null at ${reader.path}")
                    }
                }
                2 -> {
                    // The JSON key "group" is stored as queueIndex, not under a property named
                    // group.
                    queueIndex = intAdapter.fromJson(reader)
                    if (queueIndex == null) {
                        throw JsonDataException("Non-null value 'queueIndex' was null at ${reader.path}")
                    }
                }
                3 -> {
                    pax = intAdapter.fromJson(reader)
                    if (pax == null) {
                        throw JsonDataException("Non-null value 'pax' was null at ${reader.path}")
                    }
                }
                4 -> {
                    tel = stringAdapter.fromJson(reader)
                    if (tel == null) {
                        throw JsonDataException("Non-null value 'tel' was null at ${reader.path}")
                    }
                }
                5 -> {
                    // "fullTicketNo" fills no, and in the next branch "speechTicketNo" fills
                    // speech.
                    no = stringAdapter.fromJson(reader)
                    if (no == null) {
                        throw JsonDataException("Non-null value 'no' was null at ${reader.path}")
                    }
                }
                6 -> {
                    speech = stringAdapter.fromJson(reader)
                    if (speech == null) {
                        throw JsonDataException("Non-null value 'speech' was null at ${reader.path}")
                    }
                }
                7 -> {
                    // The lowercase, singular key "specialrequest" fills specialRequests.
                    specialRequests = stringAdapter.fromJson(reader)
                    if (specialRequests == null) {
                        throw JsonDataException("Non-null value 'specialRequests' was null at ${reader.path}")
                    }
                }
                8 -> {
                    // The JSON flag names drop the "is" prefix: called, seated, skipped and
                    // skippedonline map to isCalled, isSeated, isSkipped and isSkippedFromOnline.
                    isCalled = booleanAdapter.fromJson(reader)
                    if (isCalled == null) {
                        throw JsonDataException("Non-null value 'isCalled' was null at ${reader.path}")
                    }
                }
                9 -> {
                    callTime = stringAdapter.fromJson(reader)
                    if (callTime == null) {
                        throw JsonDataException("Non-null value 'callTime' was null at ${reader.path}")
                    }
                }
                10 -> {
                    isSeated = booleanAdapter.fromJson(reader)
                    if (isSeated == null) {
                        throw JsonDataException("Non-null value 'isSeated' was null at ${reader.path}")
                    }
                }
                11 -> {
                    seatTime = stringAdapter.fromJson(reader)
                    if (seatTime == null) {
                        throw JsonDataException("Non-null value 'seatTime' was null at ${reader.path}")
                    }
                }
                12 -> {
                    isSkipped = booleanAdapter.fromJson(reader)
                    if (isSkipped == null) {
                        throw JsonDataException("Non-null value 'isSkipped' was null at ${reader.path}")
                    }
                }
                13 -> {
                    skipTime = stringAdapter.fromJson(reader)
                    if (skipTime == null) {
                        throw JsonDataException("Non-null value 'skipTime' was null at ${reader.path}")
                    }
                }
                14 -> {
                    // "skippedonline" and "skiponlinetime" form a flag and time pair, like
                    // called/calltime. Both are required even when the flag is false, so a sender
                    // must still supply a time string.
                    isSkippedFromOnline = booleanAdapter.fromJson(reader)
                    if (isSkippedFromOnline == null) {
                        throw JsonDataException("Non-null value 'isSkippedFromOnline' was null at ${reader.path}")
                    }
                }
                15 -> {
                    skipFromOnlineTime = stringAdapter.fromJson(reader)
                    if (skipFromOnlineTime == null) {
                        throw JsonDataException("Non-null value 'skipFromOnlineTime' was null at ${reader.path}")
                    }
                }
                16 -> {
                    memberId = stringAdapter.fromJson(reader)
                    if (memberId == null) {
                        throw JsonDataException("Non-null value 'memberId' was null at ${reader.path}")
                    }
                }
                17 -> {
                    slot = intAdapter.fromJson(reader)
                    if (slot == null) {
                        throw JsonDataException("Non-null value 'slot' was null at ${reader.path}")
                    }
                }
                18 -> {
                    pos = intAdapter.fromJson(reader)
                    if (pos == null) {
                        throw JsonDataException("Non-null value 'pos' was null at ${reader.path}")
                    }
                }
                19 -> {
                    // "ivrscallstatus" fills ivrsStatus, and in branch 20 "remotequeueid" fills
                    // remoteQueueId.
                    ivrsStatus = stringAdapter.fromJson(reader)
                    if (ivrsStatus == null) {
                        throw JsonDataException("Non-null value 'ivrsStatus' was null at ${reader.path}")
                    }
                }
                20 -> {
                    remoteQueueId = intAdapter.fromJson(reader)
                    if (remoteQueueId == null) {
                        throw JsonDataException("Non-null value 'remoteQueueId' was null at ${reader.path}")
                    }
                }
                21 -> {
                    timestamp = stringAdapter.fromJson(reader)
                    if (timestamp == null) {
                        throw JsonDataException("Non-null value 'timestamp' was null at ${reader.path}")
                    }
                }
            }
        }
        // Keys may arrive in any order, so a missing key can only be judged once the whole object
        // is consumed. The checks below run in declaration order, so an object lacking both pax
        // and tel reports pax.
        reader.endObject()
        if (id == null) {
            throw JsonDataException("Required property 'id' missing at ${reader.path}")
        }
        if (source == null) {
            throw JsonDataException("Required property 'source' missing at ${reader.path}")
        }
        if (queueIndex == null) {
            throw JsonDataException("Required property 'queueIndex' missing at ${reader.path}")
        }
        if (pax == null) {
            throw JsonDataException("Required property 'pax' missing at ${reader.path}")
        }
        if (tel == null) {
            throw JsonDataException("Required property 'tel' missing at ${reader.path}")
        }
        if (no == null) {
            throw JsonDataException("Required property 'no' missing at ${reader.path}")
        }
        if (speech == null) {
            throw JsonDataException("Required property 'speech' missing at ${reader.path}")
        }
        if (specialRequests == null) {
            throw JsonDataException("Required property 'specialRequests' missing at ${reader.path}")
        }
        if (isCalled == null) {
            throw JsonDataException("Required property 'isCalled' missing at ${reader.path}")
        }
        if (callTime == null) {
            throw JsonDataException("Required property 'callTime' missing at ${reader.path}")
        }
        if (isSeated == null) {
            throw JsonDataException("Required property 'isSeated' missing at ${reader.path}")
        }
        if (seatTime == null) {
            throw JsonDataException("Required property 'seatTime' missing at ${reader.path}")
        }
        if (isSkipped == null) {
            throw JsonDataException("Required property 'isSkipped' missing at ${reader.path}")
        }
        if (skipTime == null) {
            throw JsonDataException("Required property 'skipTime' missing at ${reader.path}")
        }
        if (isSkippedFromOnline == null) {
            throw JsonDataException("Required property 'isSkippedFromOnline' missing at ${reader.path}")
        }
        if (skipFromOnlineTime == null) {
            throw JsonDataException("Required property 'skipFromOnlineTime' missing at ${reader.path}")
        }
        if (memberId == null) {
            throw JsonDataException("Required property 'memberId' missing at ${reader.path}")
        }
        if (slot == null) {
            throw JsonDataException("Required property 'slot' missing at ${reader.path}")
        }
        if (pos == null) {
            throw JsonDataException("Required property 'pos' missing at ${reader.path}")
        }
        if (ivrsStatus == null) {
            throw JsonDataException("Required property 'ivrsStatus' missing at ${reader.path}")
        }
        if (remoteQueueId == null) {
            throw JsonDataException("Required property 'remoteQueueId' missing at ${reader.path}")
        }
        if (timestamp == null) {
            throw JsonDataException("Required property 'timestamp' missing at ${reader.path}")
        }
        // The null checks above smart-cast every local to a non-null type, so they go straight
        // into the constructor without !!.
        return Ticket(
                id = id,
                source = source,
                queueIndex = queueIndex,
                pax = pax,
                tel = tel,
                no = no,
                speech = speech,
                specialRequests = specialRequests,
                isCalled = isCalled,
                callTime = callTime,
                isSeated = isSeated,
                seatTime = seatTime,
                isSkipped = isSkipped,
                skipTime = skipTime,
                isSkippedFromOnline = isSkippedFromOnline,
                skipFromOnlineTime = skipFromOnlineTime,
                memberId = memberId,
                slot = slot,
                pos = pos,
                ivrsStatus = ivrsStatus,
                remoteQueueId = remoteQueueId,
                timestamp = timestamp
        )
    }

    /**
     * Every property is written unconditionally, so the output always holds all 22 keys in options
     * order, and fromJson can read it back. A null Ticket is rejected instead of written as JSON
     * null; callers that need null must use the nullSafe() wrapper.
     */
    override fun toJson(writer: JsonWriter, value: Ticket?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("source")
        stringAdapter.toJson(writer, value.source)
        // Each writer.name must equal its options entry. If one differs, fromJson skips that key
        // as unknown and then fails with a missing-property error, e.g. writing "queueIndex" here
        // would break reading back queueIndex.
        writer.name("group")
        intAdapter.toJson(writer, value.queueIndex)
        writer.name("pax")
        intAdapter.toJson(writer, value.pax)
        writer.name("tel")
        stringAdapter.toJson(writer, value.tel)
        writer.name("fullTicketNo")
        stringAdapter.toJson(writer, value.no)
        writer.name("speechTicketNo")
        stringAdapter.toJson(writer, value.speech)
        writer.name("specialrequest")
        stringAdapter.toJson(writer, value.specialRequests)
        writer.name("called")
        booleanAdapter.toJson(writer, value.isCalled)
        writer.name("calltime")
        stringAdapter.toJson(writer, value.callTime)
        writer.name("seated")
        booleanAdapter.toJson(writer, value.isSeated)
        writer.name("seattime")
        stringAdapter.toJson(writer, value.seatTime)
        writer.name("skipped")
        booleanAdapter.toJson(writer, value.isSkipped)
        writer.name("skiptime")
        stringAdapter.toJson(writer, value.skipTime)
        writer.name("skippedonline")
        booleanAdapter.toJson(writer, value.isSkippedFromOnline)
        writer.name("skiponlinetime")
        stringAdapter.toJson(writer, value.skipFromOnlineTime)
        writer.name("memberId")
        stringAdapter.toJson(writer, value.memberId)
        writer.name("slot")
        intAdapter.toJson(writer, value.slot)
        writer.name("pos")
        intAdapter.toJson(writer, value.pos)
        writer.name("ivrscallstatus")
        stringAdapter.toJson(writer, value.ivrsStatus)
        writer.name("remotequeueid")
        // remoteQueueId goes out as an integer under "remotequeueid", which intAdapter expects on
        // the way back in.
        intAdapter.toJson(writer, value.remoteQueueId)
        writer.name("timestamp")
        stringAdapter.toJson(writer, value.timestamp)
        writer.endObject()
    }

    /**
     * This label only identifies the adapter in debug output; nothing in this file reads it.
     */
    override fun toString(): String = "GeneratedJsonAdapter(Ticket)"
}
