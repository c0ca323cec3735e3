/*
 * Converts between JSON objects and QueueConfig values with Moshi's streaming reader and writer.
 * The constructor resolves one delegate adapter per value type from the given Moshi instance, and
 * every property of that type reuses it in both directions. Reading matches each incoming key
 * against a fixed name table, keeps each decoded value in a nullable local, and skips unknown
 * keys. Once the object closes, all 33 properties must be present before a QueueConfig is built.
 * Writing emits the same 33 keys in the same order, and many of those JSON keys differ from the
 * Kotlin property names.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.FloatString

/**
 * The Moshi instance is used only while the fields below are initialised, to look up delegate
 * adapters, and is not kept. Any adapters registered on it for Queue, Label, SoundConfig and the
 * other nested types decide how those values are encoded here.
 */
class QueueConfigJsonAdapter(
        moshi: Moshi
) : JsonAdapter<QueueConfig>() {

    /**
     * selectName returns a key's position in this list, and fromJson's when branches are keyed by
     * those positions, so 0 is queueTypes and 32 is messageDlgAutoDismissTimeout. Inserting,
     * removing or reordering a name shifts every later index and silently routes values into the
     * wrong locals. toJson writes these same strings by hand, so a renamed key has to be changed
     * in both places.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("queueTypes", "periods",
            "queueCategories", "maxRequest", "maxRequestMsg", "paxWarning", "paxWarningMsg",
            "expireTicketMsg", "serviceDisabledMsg", "sufficientModeMsg", "breakTimeMsg", "inputTel",
            "inputTelPattern", "inputTelMsg", "specialrequest", "queueInterruptable", "hasIvrs", "ivrs",
            "sound", "skipCalledTicketKeep", "swipeActionEnabled", "validSwipeGestureRange", "password",
            "mainLogo", "idleTimeout", "termsMsg", "callAssistMsg", "callAssistButton", "callAssistSuccess",
            "showQueuingQuotaExceededMsg", "queuingQuotaExceededMsg", "queuingQuotaExceededDlgBtn",
            "messageDlgAutoDismissTimeout")

    /**
     * The three array adapters decode JSON arrays into typed Kotlin arrays through Types.arrayOf.
     * The trailing string only labels the lookup and has no effect on which JSON key is read.
     */
    private val arrayOfQueueAdapter: JsonAdapter<Array<Queue>> =
            moshi.adapter(Types.arrayOf(Queue::class.java), emptySet(), "queues")

    private val arrayOfTimePeriodAdapter: JsonAdapter<Array<TimePeriod>> =
            moshi.adapter(Types.arrayOf(TimePeriod::class.java), emptySet(), "timePeriods")

    private val arrayOfCategoryAdapter: JsonAdapter<Array<Category>> =
            moshi.adapter(Types.arrayOf(Category::class.java), emptySet(), "categories")

    /**
     * One Int adapter serves maxRequest, paxWarning and skipCalledTicketKeep, so its "maxPax"
     * label names only the first of them.
     */
    private val intAdapter: JsonAdapter<Int> =
            moshi.adapter(Int::class.java, emptySet(), "maxPax")

    /**
     * Shared by every Label-typed property, eleven in fromJson, and Label's own encoding comes
     * entirely from whatever adapter Moshi supplies for that class.
     */
    private val labelAdapter: JsonAdapter<Label> =
            moshi.adapter(Label::class.java, emptySet(), "maxPaxMsg")

    /**
     * Shared by inputTel, queueInterruptable, hasIvrs, swipeActionEnabled and
     * showQueuingQuotaExceededMsg, despite the single label.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.java, emptySet(), "inputTel")

    /**
     * Shared by the four String properties: inputTelPattern, inputTelMsg, password and mainLogo.
     */
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "telValidationRegex")

    private val specialRequestsAdapter: JsonAdapter<SpecialRequests> =
            moshi.adapter(SpecialRequests::class.java, emptySet(), "specialRequests")

    private val ivrsAdapter: JsonAdapter<Ivrs> =
            moshi.adapter(Ivrs::class.java, emptySet(), "ivrs")

    private val soundConfigAdapter: JsonAdapter<SoundConfig> =
            moshi.adapter(SoundConfig::class.java, emptySet(), "sound")

    @FloatString
    private val floatAtFloatStringAdapter: JsonAdapter<Float> =
            moshi.adapter(Float::class.java, Types.getFieldJsonQualifierAnnotations(javaClass, "floatAtFloatStringAdapter"), "validSwipeGestureRange")

    /**
     * Shared by idleTimeout and messageDlgAutoDismissTimeout, the only Long properties.
     */
    private val longAdapter: JsonAdapter<Long> =
            moshi.adapter(Long::class.java, emptySet(), "idleTimeout")


    /**
     * Reads exactly one JSON object and always returns a fully populated QueueConfig or throws
     * JsonDataException. Nothing has a default, so a config lacking even one key is rejected, not
     * partly filled.
     */
    override fun fromJson(reader: JsonReader): QueueConfig {
        // A null local means the key has not been seen yet, because a JSON null is rejected the
        // moment it is read. The checks after the loop can therefore treat null as "missing".
        var queues: Array<Queue>?= null
        var periods: Array<TimePeriod>?= null
        var categorys: Array<Category>?= null
        var maxPax: Int?= null
        var maxPaxMsg: Label?= null
        var paxWarning: Int?= null
        var paxWarningMsg: Label?= null
        var ticketExpirationMsg: Label?= null
        var serviceDisabledMsg: Label?= null
        var sufficientSeatMsg: Label?= null
        var breakTimeMsg: Label?= null
        var inputTel: Boolean?= null
        var telValidationRegex: String?= null
        var invalidTelMsg: String?= null
        var specialRequests: SpecialRequests?= null
        var interruptableSound: Boolean?= null
        var hasIvrs: Boolean?= null
        var ivrs: Ivrs?= null
        var sound: SoundConfig?= null
        var skipCalledTicketKeep: Int?= null
        var swipeActionEnabled: Boolean?= null
        var validSwipeGestureRange: Float?= null
        var password: String?= null
        var mainLogo: String?= null
        var idleTimeout: Long?= null
        var ticketMsg: Label?= null
        var callAssistMsg: Label?= null
        var callAssistButtonText: Label?= null
        var callAssistSuccessMsg: Label?= null
        var showQueuingQuotaExceededMsg: Boolean? = null
        var queuingQuotaExceededMsg: Label? = null
        var queuingQuotaExceededDlgBtnText: Label? = null
        var messageDlgAutoDismissTimeout: Long? = null

        reader.beginObject()
        // Keys may arrive in any order. If a key appears twice, its later value overwrites the
        // earlier local, so the last occurrence wins.
        while (reader.hasNext()) {
            // The name table is matched against the raw key. For example, {"maxRequest": 5} yields
            // index 3, which decodes 5 into maxPax, while a key such as "extra" matches nothing
            // and yields -1.
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit null is refused right away with the Kotlin property name in the
                    // message, not the JSON key, so a null queueTypes is reported as 'queues'.
                    queues = arrayOfQueueAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'queues' was null at ${reader.path}")
                }
                1 -> {
                    // The JSON key is "periods", but errors and the constructor use the name
                    // timePeriods.
                    periods = arrayOfTimePeriodAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'timePeriods' was null at ${reader.path}")
                }
                2 -> {
                    categorys = arrayOfCategoryAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'categories' was null at ${reader.path}")
                }
                3 -> {
                    // The JSON key maxRequest lands in maxPax, and maxRequestMsg in maxPaxMsg on
                    // the next branch.
                    maxPax = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'maxPax' was null at ${reader.path}")
                }
                4 -> {
                    maxPaxMsg = labelAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'maxPaxMsg' was null at ${reader.path}")
                }
                5 -> {
                    paxWarning = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'paxWarning' was null at ${reader.path}")
                }
                6 -> {
                    paxWarningMsg = labelAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'paxWarningMsg' was null at ${reader.path}")
                }
                7 -> {
                    // expireTicketMsg is stored as ticketExpirationMsg, and sufficientModeMsg two
                    // branches down as sufficientSeatMsg.
                    ticketExpirationMsg = labelAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'ticketExpirationMsg' was null at ${reader.path}")
                }
                8 -> {
                    serviceDisabledMsg = labelAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'serviceDisabledMsg' was null at ${reader.path}")
                }
                9 -> {
                    sufficientSeatMsg = labelAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'sufficientSeatMsg' was null at ${reader.path}")
                }
                10 -> {
                    breakTimeMsg = labelAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'breakTimeMsg' was null at ${reader.path}")
                }
                11 -> {
                    inputTel = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'inputTel' was null at ${reader.path}")
                }
                12 -> {
                    // inputTelPattern and inputTelMsg fill telValidationRegex and invalidTelMsg.
                    // The pattern is kept as plain text and is not compiled or checked here.
                    telValidationRegex = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'telValidationRegex' was null at ${reader.path}")
                }
                13 -> {
                    invalidTelMsg = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'invalidTelMsg' was null at ${reader.path}")
                }
                14 -> {
                    // The key is matched exactly as the lowercase "specialrequest". selectName
                    // compares names exactly, so "specialRequest" would fall through to -1 and be
                    // skipped, and parsing would then fail as missing.
                    specialRequests = specialRequestsAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'specialRequests' was null at ${reader.path}")
                }
                15 -> {
                    // The JSON key queueInterruptable is stored under the property name
                    // interruptableSound.
                    interruptableSound = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'interruptableSound' was null at ${reader.path}")
                }
                16 -> {
                    hasIvrs = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'hasIvrs' was null at ${reader.path}")
                }
                17 -> {
                    ivrs = ivrsAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'ivrs' was null at ${reader.path}")
                }
                18 -> {
                    sound = soundConfigAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'sound' was null at ${reader.path}")
                }
                19 -> {
                    skipCalledTicketKeep = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'skipCalledTicketKeep' was null at ${reader.path}")
                }
                20 -> {
                    swipeActionEnabled = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'swipeActionEnabled' was null at ${reader.path}")
                }
                21 -> {
                    // The qualified adapter decides whether the incoming value must be a JSON
                    // string, a number or either. Its result must still be a non-null Float.
                    validSwipeGestureRange = floatAtFloatStringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'validSwipeGestureRange' was null at ${reader.path}")
                }
                22 -> {
                    password = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'password' was null at ${reader.path}")
                }
                23 -> {
                    mainLogo = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'mainLogo' was null at ${reader.path}")
                }
                24 -> {
                    idleTimeout = longAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'idleTimeout' was null at ${reader.path}")
                }
                25 -> {
                    // termsMsg in JSON becomes ticketMsg in QueueConfig, and callAssistButton and
                    // callAssistSuccess below gain Text and Msg suffixes.
                    ticketMsg = labelAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'ticketMsg' was null at ${reader.path}")
                }
                26 -> {
                    callAssistMsg = labelAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'callAssistMsg' was null at ${reader.path}")
                }
                27 -> {
                    callAssistButtonText = labelAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'callAssistButtonText' was null at ${reader.path}")
                }
                28 -> {
                    callAssistSuccessMsg = labelAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'callAssistSuccessMsg' was null at ${reader.path}")
                }
                29 -> {
                    showQueuingQuotaExceededMsg = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'showQueuingQuotaExceededMsg' was null at ${reader.path}")
                }
                30 -> {
                    queuingQuotaExceededMsg = labelAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'queuingQuotaExceededMsg' was null at ${reader.path}")
                }
                31 -> {
                    queuingQuotaExceededDlgBtnText = labelAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'queuingQuotaExceededDlgBtnText' was null at ${reader.path}")
                }
                32 -> {
                    messageDlgAutoDismissTimeout = longAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'messageDlgAutoDismissTimeout' was null at ${reader.path}")
                }
                -1 -> {
                    // On a mismatch selectName does not consume the key, so it must be skipped
                    // before skipValue. Otherwise the reader would try to skip the name as if it
                    // were the value. Nested objects or arrays under unknown keys are skipped
                    // whole.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Checks run only after the closing brace, so reader.path in the messages below points at
        // the object as a whole, not at a missing key.
        reader.endObject()

        // Checks run in declaration order, so when several keys are absent only the first one in
        // this sequence is reported. For example, a body lacking both periods and password fails
        // on 'timePeriods'.
        if (queues == null) {
            throw JsonDataException("Required property 'queues' missing at ${reader.path}")
        }
        if (periods == null) {
            throw JsonDataException("Required property 'timePeriods' missing at ${reader.path}")
        }
        if (categorys == null) {
            throw JsonDataException("Required property 'categories' missing at ${reader.path}")
        }
        if (maxPax == null) {
            throw JsonDataException("Required property 'maxPax' missing at ${reader.path}")
        }
        if (maxPaxMsg == null) {
            throw JsonDataException("Required property 'maxPaxMsg' missing at ${reader.path}")
        }
        if (paxWarning == null) {
            throw JsonDataException("Required property 'paxWarning' missing at ${reader.path}")
        }
        if (paxWarningMsg == null) {
            throw JsonDataException("Required property 'paxWarningMsg' missing at ${reader.path}")
        }
        if (ticketExpirationMsg == null) {
            throw JsonDataException("Required property 'ticketExpirationMsg' missing at ${reader.path}")
        }
        if (serviceDisabledMsg == null) {
            throw JsonDataException("Required property 'serviceDisabledMsg' missing at ${reader.path}")
        }
        if (sufficientSeatMsg == null) {
            throw JsonDataException("Required property 'sufficientSeatMsg' missing at ${reader.path}")
        }
        if (breakTimeMsg == null) {
            throw JsonDataException("Required property 'breakTimeMsg' missing at ${reader.path}")
        }
        if (inputTel == null) {
            throw JsonDataException("Required property 'inputTel' missing at ${reader.path}")
        }
        if (telValidationRegex == null) {
            throw JsonDataException("Required property 'telValidationRegex' missing at ${reader.path}")
        }
        if (invalidTelMsg == null) {
            throw JsonDataException("Required property 'invalidTelMsg' missing at ${reader.path}")
        }
        if (specialRequests == null) {
            throw JsonDataException("Required property 'specialRequests' missing at ${reader.path}")
        }
        if (interruptableSound == null) {
            throw JsonDataException("Required property 'interruptableSound' missing at ${reader.path}")
        }
        if (hasIvrs == null) {
            throw JsonDataException("Required property 'hasIvrs' missing at ${reader.path}")
        }
        if (ivrs == null) {
            throw JsonDataException("Required property 'ivrs' missing at ${reader.path}")
        }
        if (sound == null) {
            throw JsonDataException("Required property 'sound' missing at ${reader.path}")
        }
        if (skipCalledTicketKeep == null) {
            throw JsonDataException("Required property 'skipCalledTicketKeep' missing at ${reader.path}")
        }
        if (swipeActionEnabled == null) {
            throw JsonDataException("Required property 'swipeActionEnabled' missing at ${reader.path}")
        }
        if (validSwipeGestureRange == null) {
            // This check fails only when the key is absent, because a present key with a null
            // value has already thrown inside the loop.
            throw JsonDataException("Required property 'validSwipeGestureRange' missing at ${reader.path}")
        }
        if (password == null) {
            throw JsonDataException("Required property 'password' missing at ${reader.path}")
        }
        if (mainLogo == null) {
            throw JsonDataException("Required property 'mainLogo' missing at ${reader.path}")
        }
        if (idleTimeout == null) {
            throw JsonDataException("Required property 'idleTimeout' missing at ${reader.path}")
        }
        if (ticketMsg == null) {
            throw JsonDataException("Required property 'ticketMsg' missing at ${reader.path}")
        }
        if (callAssistMsg == null) {
            throw JsonDataException("Required property 'callAssistMsg' missing at ${reader.path}")
        }
        if (callAssistButtonText == null) {
            throw JsonDataException("Required property 'callAssistButtonText' missing at ${reader.path}")
        }
        if (callAssistSuccessMsg == null) {
            throw JsonDataException("Required property 'callAssistSuccessMsg' missing at ${reader.path}")
        }
        if (showQueuingQuotaExceededMsg == null) {
            throw JsonDataException("Required property 'showQueuingQuotaExceededMsg' missing at ${reader.path}")
        }
        if (queuingQuotaExceededMsg == null) {
            throw JsonDataException("Required property 'queuingQuotaExceededMsg' missing at ${reader.path}")
        }
        if (queuingQuotaExceededDlgBtnText == null) {
            throw JsonDataException("Required property 'queuingQuotaExceededDlgBtnText' missing at ${reader.path}")
        }
        // After this last check every local is known to be non-null, so Kotlin smart-casts them
        // for the constructor call without any !! operators.
        if (messageDlgAutoDismissTimeout == null) {
            throw JsonDataException("Required property 'messageDlgAutoDismissTimeout' missing at ${reader.path}")
        }

        // Named arguments tie each local to its constructor parameter, so reordering the
        // QueueConfig parameters does not break this call, but renaming one does.
        return QueueConfig(
                queues = queues,
                timePeriods = periods,
                categories = categorys,
                maxPax = maxPax,
                maxPaxMsg = maxPaxMsg,
                paxWarning = paxWarning,
                paxWarningMsg = paxWarningMsg,
                ticketExpirationMsg = ticketExpirationMsg,
                serviceDisabledMsg = serviceDisabledMsg,
                sufficientSeatMsg = sufficientSeatMsg,
                breakTimeMsg = breakTimeMsg,
                inputTel = inputTel,
                telValidationRegex = telValidationRegex,
                invalidTelMsg = invalidTelMsg,
                specialRequests = specialRequests,
                interruptableSound = interruptableSound,
                hasIvrs = hasIvrs,
                ivrs = ivrs,
                sound = sound,
                skipCalledTicketKeep = skipCalledTicketKeep,
                swipeActionEnabled = swipeActionEnabled,
                validSwipeGestureRange = validSwipeGestureRange,
                password = password,
                mainLogo = mainLogo,
                idleTimeout = idleTimeout,
                ticketMsg = ticketMsg,
                callAssistMsg = callAssistMsg,
                callAssistButtonText = callAssistButtonText,
                callAssistSuccessMsg = callAssistSuccessMsg,
                showQueuingQuotaExceededMsg = showQueuingQuotaExceededMsg,
                queuingQuotaExceededMsg = queuingQuotaExceededMsg,
                queuingQuotaExceededDlgBtnText = queuingQuotaExceededDlgBtnText,
                messageDlgAutoDismissTimeout = messageDlgAutoDismissTimeout
        )
    }

    /**
     * Serialises every property unconditionally, including password, with no omission of defaults
     * or empty values. The output can be read back by fromJson without loss as long as the
     * delegate adapters round-trip.
     */
    override fun toJson(writer: JsonWriter, value: QueueConfig?) {
        // A null config is refused and not written as JSON null. Callers that need null output
        // must wrap this adapter with nullSafe, as the message says.
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        // Keys are written in the same order as the options table, under the JSON names, not the
        // Kotlin ones: queues goes out as "queueTypes".
        writer.name("queueTypes")
        arrayOfQueueAdapter.toJson(writer, value.queues)
        writer.name("periods")
        arrayOfTimePeriodAdapter.toJson(writer, value.timePeriods)
        writer.name("queueCategories")
        arrayOfCategoryAdapter.toJson(writer, value.categories)
        writer.name("maxRequest")
        intAdapter.toJson(writer, value.maxPax)
        writer.name("maxRequestMsg")
        labelAdapter.toJson(writer, value.maxPaxMsg)
        writer.name("paxWarning")
        intAdapter.toJson(writer, value.paxWarning)
        writer.name("paxWarningMsg")
        labelAdapter.toJson(writer, value.paxWarningMsg)
        writer.name("expireTicketMsg")
        labelAdapter.toJson(writer, value.ticketExpirationMsg)
        writer.name("serviceDisabledMsg")
        labelAdapter.toJson(writer, value.serviceDisabledMsg)
        // sufficientSeatMsg goes back out under the key sufficientModeMsg, matching index 9 in the
        // options table.
        writer.name("sufficientModeMsg")
        labelAdapter.toJson(writer, value.sufficientSeatMsg)
        writer.name("breakTimeMsg")
        labelAdapter.toJson(writer, value.breakTimeMsg)
        writer.name("inputTel")
        booleanAdapter.toJson(writer, value.inputTel)
        writer.name("inputTelPattern")
        stringAdapter.toJson(writer, value.telValidationRegex)
        writer.name("inputTelMsg")
        stringAdapter.toJson(writer, value.invalidTelMsg)
        // The lowercase "specialrequest" must stay identical to the options entry, or written
        // configs could no longer be read back.
        writer.name("specialrequest")
        specialRequestsAdapter.toJson(writer, value.specialRequests)
        writer.name("queueInterruptable")
        booleanAdapter.toJson(writer, value.interruptableSound)
        writer.name("hasIvrs")
        booleanAdapter.toJson(writer, value.hasIvrs)
        writer.name("ivrs")
        ivrsAdapter.toJson(writer, value.ivrs)
        writer.name("sound")
        soundConfigAdapter.toJson(writer, value.sound)
        writer.name("skipCalledTicketKeep")
        intAdapter.toJson(writer, value.skipCalledTicketKeep)
        writer.name("swipeActionEnabled")
        booleanAdapter.toJson(writer, value.swipeActionEnabled)
        writer.name("validSwipeGestureRange")
        // The value goes through the same @FloatString adapter used for reading, so its written
        // form matches what fromJson accepts.
        floatAtFloatStringAdapter.toJson(writer, value.validSwipeGestureRange)
        writer.name("password")
        stringAdapter.toJson(writer, value.password)
        writer.name("mainLogo")
        stringAdapter.toJson(writer, value.mainLogo)
        writer.name("idleTimeout")
        longAdapter.toJson(writer, value.idleTimeout)
        // ticketMsg is written as termsMsg, mirroring index 25 in fromJson.
        writer.name("termsMsg")
        labelAdapter.toJson(writer, value.ticketMsg)
        writer.name("callAssistMsg")
        labelAdapter.toJson(writer, value.callAssistMsg)
        writer.name("callAssistButton")
        labelAdapter.toJson(writer, value.callAssistButtonText)
        writer.name("callAssistSuccess")
        labelAdapter.toJson(writer, value.callAssistSuccessMsg)
        writer.name("showQueuingQuotaExceededMsg")
        booleanAdapter.toJson(writer, value.showQueuingQuotaExceededMsg)
        writer.name("queuingQuotaExceededMsg")
        labelAdapter.toJson(writer, value.queuingQuotaExceededMsg)
        writer.name("queuingQuotaExceededDlgBtn")
        labelAdapter.toJson(writer, value.queuingQuotaExceededDlgBtnText)
        writer.name("messageDlgAutoDismissTimeout")
        longAdapter.toJson(writer, value.messageDlgAutoDismissTimeout)
        // All 33 values must encode without error before this closes the object. A failing
        // delegate leaves the writer partway through an unfinished object.
        writer.endObject()
    }

    /**
     * Only a readable label for logs and debugging output; it plays no part in encoding or
     * decoding.
     */
    override fun toString(): String = "GeneratedJsonAdapter(QueueConfig)"
}
