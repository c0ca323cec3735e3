/*
 * Converts between the JSON object form of ClientStyle and the Kotlin object with Moshi, reading
 * and writing fifteen named properties. The four color values go through one Int adapter picked
 * with the ColorInt qualifier, the two text sizes share one TextSize adapter, and each nested
 * style object has its own adapter taken from the Moshi instance passed in, so nested formats
 * follow whatever adapters that instance has registered. fromJson collects values into nullable
 * locals while scanning keys in any order and builds ClientStyle only once the object is closed,
 * failing if any of the fifteen is absent or null. toJson writes all fifteen keys in a fixed
 * order.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

@Suppress("DuplicatedCode")
class ClientStyleJsonAdapter(moshi: Moshi) : JsonAdapter<ClientStyle>() {

    /**
     * selectName returns the position of the matched key in this list, and the when branches 0 to
     * 14 in fromJson depend on that position, so inserting or reordering a name here shifts every
     * branch after it; a key not in the list yields -1.
     */
    private val options =
        JsonReader.Options.of("textColor", "subTextColor", "backgroundColor", "footerBackgroundColor", "backButton", "titleTextSize", "termsTextSize", "textField", "keypad", "button", "callAssist", "cardView", "dialog", "ticketDetail", "queuingQuotaExceededDialog")

    // Qualifier annotations are read from this field by name.
    @field:ColorInt
    private val intAtColorIntAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java,
            Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "textColor")

    /**
     * Each nested style adapter is resolved once, when this adapter is built, with no qualifiers;
     * the last argument is only the property name Moshi uses when reporting a failed lookup. The
     * color adapter above is reused for all four color keys, and its ColorInt annotation is what
     * steers Moshi away from the plain Int adapter.
     */
    private val backButtonStyleAdapter: JsonAdapter<ClientStyle.BackButtonStyle> =
        moshi.adapter(ClientStyle.BackButtonStyle::class.java, kotlin.collections.emptySet(),
            "backButton")

    /**
     * Serves both titleTextSize and termsTextSize; the name passed in is just the first of the
     * two.
     */
    private val textSizeAdapter: JsonAdapter<TextSize> =
        moshi.adapter(TextSize::class.java, kotlin.collections.emptySet(), "titleTextSize")

    private val textFieldStyleAdapter: JsonAdapter<ClientStyle.TextFieldStyle> =
        moshi.adapter(ClientStyle.TextFieldStyle::class.java, kotlin.collections.emptySet(),
            "textField")

    private val keypadStyleAdapter: JsonAdapter<ClientStyle.KeypadStyle> =
        moshi.adapter(ClientStyle.KeypadStyle::class.java, kotlin.collections.emptySet(), "keypad")

    private val buttonStyleAdapter: JsonAdapter<ClientStyle.ButtonStyle> =
        moshi.adapter(ClientStyle.ButtonStyle::class.java, kotlin.collections.emptySet(), "button")

    private val callAssistStyleAdapter: JsonAdapter<ClientStyle.CallAssistStyle> =
        moshi.adapter(ClientStyle.CallAssistStyle::class.java, kotlin.collections.emptySet(),
            "callAssist")

    private val cardViewStyleAdapter: JsonAdapter<ClientStyle.CardViewStyle> =
        moshi.adapter(ClientStyle.CardViewStyle::class.java, kotlin.collections.emptySet(),
            "cardView")

    private val dialogStyleAdapter: JsonAdapter<ClientStyle.DialogStyle> =
        moshi.adapter(ClientStyle.DialogStyle::class.java, kotlin.collections.emptySet(), "dialog")

    private val ticketDetailStyleAdapter: JsonAdapter<ClientStyle.TicketDetailStyle> =
        moshi.adapter(ClientStyle.TicketDetailStyle::class.java, kotlin.collections.emptySet(),
            "ticketDetail")

    private val quotaExceededDialogStyleAdapter: JsonAdapter<ClientStyle.QuotaExceededDialogStyle> =
        moshi.adapter(ClientStyle.QuotaExceededDialogStyle::class.java,
            kotlin.collections.emptySet(), "queuingQuotaExceededDialog")

    /**
     * Keys may arrive in any order, and a repeated key overwrites the earlier value because each
     * branch assigns the same local. A null local means the key has not been seen yet, which is
     * why an explicit JSON null must be rejected on the spot rather than left for the checks at
     * the end.
     */
    override fun fromJson(reader: JsonReader): ClientStyle {
        var textColor: Int? = null
        var subTextColor: Int? = null
        var backgroundColor: Int? = null
        var footerBackgroundColor: Int? = null
        var backButton: ClientStyle.BackButtonStyle? = null
        var titleTextSize: TextSize? = null
        var termsTextSize: TextSize? = null
        var textField: ClientStyle.TextFieldStyle? = null
        var keypad: ClientStyle.KeypadStyle? = null
        var button: ClientStyle.ButtonStyle? = null
        var callAssist: ClientStyle.CallAssistStyle? = null
        var cardView: ClientStyle.CardViewStyle? = null
        var dialog: ClientStyle.DialogStyle? = null
        var ticketDetail: ClientStyle.TicketDetailStyle? = null
        var queuingQuotaExceededDialog: ClientStyle.QuotaExceededDialogStyle? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit null, for example {"textColor": null} at the top level, fails
                    // here with a path such as $.textColor, while a missing key is only caught
                    // when the object is built below; the branches for keys 1 to 14 follow the
                    // same rule.
                    textColor = intAtColorIntAdapter.fromJson(reader) ?: throw
                    JsonDataException("Non-null value 'textColor' was null at ${reader.path}")
                }
                1 -> {
                    subTextColor = intAtColorIntAdapter.fromJson(reader) ?: throw
                    JsonDataException("Non-null value 'subTextColor' was null at ${reader.path}")
                }
                2 -> {
                    backgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw
                    JsonDataException("Non-null value 'backgroundColor' was null at ${reader.path}")
                }
                3 -> {
                    footerBackgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw
                    JsonDataException(
                        "Non-null value 'footerBackgroundColor' was null at ${reader.path}")
                }
                4 -> {
                    backButton =
                        backButtonStyleAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'backButton' was null at ${reader.path}")
                }
                5 -> {
                    titleTextSize =
                        textSizeAdapter.fromJson(reader) ?: throw
                        JsonDataException(
                            "Non-null value 'titleTextSize' was null at ${reader.path}")
                }
                6 -> {
                    termsTextSize =
                        textSizeAdapter.fromJson(reader) ?: throw
                        JsonDataException(
                            "Non-null value 'termsTextSize' was null at ${reader.path}")
                }
                7 -> {
                    textField =
                        textFieldStyleAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'textField' was null at ${reader.path}")
                }
                8 -> {
                    keypad =
                        keypadStyleAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'keypad' was null at ${reader.path}")
                }
                9 -> {
                    button =
                        buttonStyleAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'button' was null at ${reader.path}")
                }
                10 -> {
                    callAssist =
                        callAssistStyleAdapter.fromJson(reader) ?: throw
                        JsonDataException(
                            "Non-null value 'callAssist' was null at ${reader.path}")
                }
                11 -> {
                    cardView =
                        cardViewStyleAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'cardView' was null at ${reader.path}")
                }
                12 -> {
                    dialog =
                        dialogStyleAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'dialog' was null at ${reader.path}")
                }
                13 -> {
                    ticketDetail =
                        ticketDetailStyleAdapter.fromJson(reader) ?: throw
                        JsonDataException(
                            "Non-null value 'ticketDetail' was null at ${reader.path}")
                }
                14 -> {
                    queuingQuotaExceededDialog =
                        quotaExceededDialogStyleAdapter.fromJson(reader) ?: throw
                        JsonDataException(
                            "Non-null value 'queuingQuotaExceededDialog' was null at ${reader.path}")
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // For an unmatched key selectName leaves the name unread, so skipName must
                    // come first; skipValue then discards the whole value, including any nested
                    // object or array.
                    reader.skipValue()
                }
            }
        }
        // endObject runs before the required checks, so their messages report the path of the
        // enclosing object, for a top-level document $, rather than of a field.
        reader.endObject()
        // Every property is required: if, say, keypad never appeared, building fails with
        // "Required property 'keypad' missing" even when the other fourteen were read. The checks
        // run in argument order, so only the first absent property is reported.
        return ClientStyle(
            textColor = textColor ?: throw
            JsonDataException("Required property 'textColor' missing at ${reader.path}"),
            subTextColor = subTextColor ?: throw
            JsonDataException("Required property 'subTextColor' missing at ${reader.path}"),
            backgroundColor = backgroundColor ?: throw
            JsonDataException("Required property 'backgroundColor' missing at ${reader.path}"),
            footerBackgroundColor = footerBackgroundColor ?: throw
            JsonDataException(
                "Required property 'footerBackgroundColor' missing at ${reader.path}"),
            backButton = backButton ?: throw
            JsonDataException("Required property 'backButton' missing at ${reader.path}"),
            titleTextSize = titleTextSize ?: throw
            JsonDataException("Required property 'titleTextSize' missing at ${reader.path}"),
            termsTextSize = termsTextSize ?: throw
            JsonDataException("Required property 'termsTextSize' missing at ${reader.path}"),
            textField = textField ?: throw
            JsonDataException("Required property 'textField' missing at ${reader.path}"),
            keypad = keypad ?: throw
            JsonDataException("Required property 'keypad' missing at ${reader.path}"),
            button = button ?: throw
            JsonDataException("Required property 'button' missing at ${reader.path}"),
            callAssist = callAssist ?: throw
            JsonDataException("Required property 'callAssist' missing at ${reader.path}"),
            cardView = cardView ?: throw
            JsonDataException("Required property 'cardView' missing at ${reader.path}"),
            dialog = dialog ?: throw
            JsonDataException("Required property 'dialog' missing at ${reader.path}"),
            ticketDetail = ticketDetail ?: throw
            JsonDataException("Required property 'ticketDetail' missing at ${reader.path}"),
            queuingQuotaExceededDialog = queuingQuotaExceededDialog ?: throw
            JsonDataException(
                "Required property 'queuingQuotaExceededDialog' missing at ${reader.path}")
        )
    }

    /**
     * A null value is rejected with an exception rather than written as JSON null; null handling
     * is left to the nullSafe wrapper named in the message. Otherwise all fifteen keys are written
     * unconditionally, each through the same adapter that reads it, so the key set written always
     * matches what fromJson requires.
     */
    override fun toJson(writer: JsonWriter, value: ClientStyle?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Each name call must be followed by exactly one value write, which the delegated adapter
        // performs before the next name.
        writer.beginObject()
        writer.name("textColor")
        intAtColorIntAdapter.toJson(writer, value.textColor)
        writer.name("subTextColor")
        intAtColorIntAdapter.toJson(writer, value.subTextColor)
        writer.name("backgroundColor")
        intAtColorIntAdapter.toJson(writer, value.backgroundColor)
        writer.name("footerBackgroundColor")
        intAtColorIntAdapter.toJson(writer, value.footerBackgroundColor)
        writer.name("backButton")
        backButtonStyleAdapter.toJson(writer, value.backButton)
        writer.name("titleTextSize")
        textSizeAdapter.toJson(writer, value.titleTextSize)
        writer.name("termsTextSize")
        textSizeAdapter.toJson(writer, value.termsTextSize)
        writer.name("textField")
        textFieldStyleAdapter.toJson(writer, value.textField)
        writer.name("keypad")
        keypadStyleAdapter.toJson(writer, value.keypad)
        writer.name("button")
        buttonStyleAdapter.toJson(writer, value.button)
        writer.name("callAssist")
        callAssistStyleAdapter.toJson(writer, value.callAssist)
        writer.name("cardView")
        cardViewStyleAdapter.toJson(writer, value.cardView)
        writer.name("dialog")
        dialogStyleAdapter.toJson(writer, value.dialog)
        writer.name("ticketDetail")
        ticketDetailStyleAdapter.toJson(writer, value.ticketDetail)
        writer.name("queuingQuotaExceededDialog")
        quotaExceededDialogStyleAdapter.toJson(writer, value.queuingQuotaExceededDialog)
        writer.endObject()
    }

    /**
     * Gives a readable label for debugging output; 58 is only the builder's initial capacity, not
     * a length limit.
     */
    override fun toString(): String = buildString(58) {
        append("GeneratedJsonAdapter(").append("ClientStyle").append(')')
    }
}
