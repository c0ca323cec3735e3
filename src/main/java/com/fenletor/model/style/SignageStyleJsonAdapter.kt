/*
 * Converts SignageStyle to and from a JSON object with fifteen keys, handing each value to a Moshi
 * adapter that is resolved once in the constructor. Reading matches each name against a prebuilt
 * options table and stores the decoded value in a nullable local. The SignageStyle is built only
 * after the whole object has been read, so a missing key is reported at that point. Writing emits
 * every key in the same order as that table. The four color fields share one ColorInt-qualified
 * Int adapter, and the two text sizes share one TextSize adapter.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

/**
 * Every nested adapter is looked up from the Moshi instance in the field initializers, so a type
 * with no usable adapter fails when this class is constructed, not on the first parse.
 */
class SignageStyleJsonAdapter(moshi: Moshi) : JsonAdapter<SignageStyle>() {
    /**
     * The position of each name in this list is the index that selectName returns, and the when
     * branches in fromJson depend on that exact order. Inserting a name shifts every later index:
     * adding a key before "keypad" would make keypad arrive as 9, and it would then be decoded by
     * the button adapter.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "textColor",
        "subTextColor",
        "backgroundColor",
        "footerBackgroundColor",
        "backButton",
        "titleTextSize",
        "termsTextSize",
        "textField",
        "keypad",
        "button",
        "callAssist",
        "cardView",
        "dialog",
        "ticketDetail",
        "queuingQuotaExceededDialog",
    )

    /**
     * The ColorInt qualifier is read back at runtime by reflecting on this field's name through
     * Types.getFieldJsonQualifierAnnotations, so the property must keep the name
     * "intAtColorIntAdapter" for the lookup to find it. The adapter is labelled "textColor", but
     * it also serves subTextColor, backgroundColor and footerBackgroundColor.
     */
    @ColorInt
    private val intAtColorIntAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType, Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"),
            "textColor")

    private val backButtonStyleAdapter: JsonAdapter<SignageStyle.BackButtonStyle> =
        moshi.adapter(SignageStyle.BackButtonStyle::class.java, emptySet(), "backButton")

    /**
     * Shared by titleTextSize and termsTextSize; "titleTextSize" is only the label given at
     * lookup.
     */
    private val textSizeAdapter: JsonAdapter<TextSize> = moshi.adapter(TextSize::class.java,
        emptySet(), "titleTextSize")

    private val textFieldStyleAdapter: JsonAdapter<SignageStyle.TextFieldStyle> =
        moshi.adapter(SignageStyle.TextFieldStyle::class.java, emptySet(), "textField")

    private val keypadStyleAdapter: JsonAdapter<SignageStyle.KeypadStyle> =
        moshi.adapter(SignageStyle.KeypadStyle::class.java, emptySet(), "keypad")

    private val buttonStyleAdapter: JsonAdapter<SignageStyle.ButtonStyle> =
        moshi.adapter(SignageStyle.ButtonStyle::class.java, emptySet(), "button")

    private val callAssistStyleAdapter: JsonAdapter<SignageStyle.CallAssistStyle> =
        moshi.adapter(SignageStyle.CallAssistStyle::class.java, emptySet(), "callAssist")

    private val cardViewStyleAdapter: JsonAdapter<SignageStyle.CardViewStyle> =
        moshi.adapter(SignageStyle.CardViewStyle::class.java, emptySet(), "cardView")

    private val dialogStyleAdapter: JsonAdapter<SignageStyle.DialogStyle> =
        moshi.adapter(SignageStyle.DialogStyle::class.java, emptySet(), "dialog")

    private val ticketDetailStyleAdapter: JsonAdapter<SignageStyle.TicketDetailStyle> =
        moshi.adapter(SignageStyle.TicketDetailStyle::class.java, emptySet(), "ticketDetail")

    private val quotaExceededDialogStyleAdapter: JsonAdapter<SignageStyle.QuotaExceededDialogStyle> =
        moshi.adapter(SignageStyle.QuotaExceededDialogStyle::class.java, emptySet(),
            "queuingQuotaExceededDialog")

    /**
     * The nullable locals double as "seen" flags: a null after the loop means that key never
     * appeared. If a key appears twice, the later value overwrites the earlier one, so the last
     * occurrence wins.
     */
    override fun fromJson(reader: JsonReader): SignageStyle {
        var textColor: Int? = null
        var subTextColor: Int? = null
        var backgroundColor: Int? = null
        var footerBackgroundColor: Int? = null
        var backButton: SignageStyle.BackButtonStyle? = null
        var titleTextSize: TextSize? = null
        var termsTextSize: TextSize? = null
        var textField: SignageStyle.TextFieldStyle? = null
        var keypad: SignageStyle.KeypadStyle? = null
        var button: SignageStyle.ButtonStyle? = null
        var callAssist: SignageStyle.CallAssistStyle? = null
        var cardView: SignageStyle.CardViewStyle? = null
        var dialog: SignageStyle.DialogStyle? = null
        var ticketDetail: SignageStyle.TicketDetailStyle? = null
        var queuingQuotaExceededDialog: SignageStyle.QuotaExceededDialogStyle? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                // A key that is present with JSON null, as in {"textColor": null}, is rejected at
                // once with the path $.textColor. This is a different error from the missing-key
                // one raised after the loop.
                0 -> textColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'textColor' was null at ${reader.path}")

                1 -> subTextColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'subTextColor' was null at ${reader.path}")

                2 -> backgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'backgroundColor' was null at ${reader.path}")

                3 -> footerBackgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'footerBackgroundColor' was null at ${reader.path}")

                // Each nested style value is read entirely by its own adapter before the loop
                // reads the next name.
                4 -> backButton = backButtonStyleAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'backButton' was null at ${reader.path}")

                // Indexes 5 and 6 read through the same adapter and differ only in which local
                // they fill.
                5 -> titleTextSize = textSizeAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'titleTextSize' was null at ${reader.path}")

                6 -> termsTextSize = textSizeAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'termsTextSize' was null at ${reader.path}")

                7 -> textField = textFieldStyleAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'textField' was null at ${reader.path}")

                8 -> keypad = keypadStyleAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'keypad' was null at ${reader.path}")

                9 -> button = buttonStyleAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'button' was null at ${reader.path}")

                10 -> callAssist = callAssistStyleAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'callAssist' was null at ${reader.path}")

                11 -> cardView = cardViewStyleAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'cardView' was null at ${reader.path}")

                12 -> dialog = dialogStyleAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'dialog' was null at ${reader.path}")

                13 -> ticketDetail = ticketDetailStyleAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'ticketDetail' was null at ${reader.path}")

                14 -> queuingQuotaExceededDialog = quotaExceededDialogStyleAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'queuingQuotaExceededDialog' was null at ${reader.path}")
            }
        }
        // endObject consumes the closing brace before construction. As a result, reader.path in
        // the missing-property messages below points at the object itself rather than at one of
        // its fields.
        reader.endObject()

        // The null checks run in argument order, so when several keys are absent only the first
        // one in this list is reported; with textColor and keypad both missing, the error names
        // textColor.
        return SignageStyle(
            textColor = textColor ?: throw JsonDataException("Required property 'textColor' missing at ${reader.path}"),
            subTextColor = subTextColor ?: throw JsonDataException("Required property 'subTextColor' missing at ${reader.path}"),
            backgroundColor = backgroundColor ?: throw JsonDataException("Required property 'backgroundColor' missing at ${reader.path}"),
            footerBackgroundColor = footerBackgroundColor ?: throw JsonDataException(
                "Required property 'footerBackgroundColor' missing at ${reader.path}"),
            backButton = backButton ?: throw JsonDataException("Required property 'backButton' missing at ${reader.path}"),
            titleTextSize = titleTextSize ?: throw JsonDataException("Required property 'titleTextSize' missing at ${reader.path}"),
            termsTextSize = termsTextSize ?: throw JsonDataException("Required property 'termsTextSize' missing at ${reader.path}"),
            textField = textField ?: throw JsonDataException("Required property 'textField' missing at ${reader.path}"),
            keypad = keypad ?: throw JsonDataException("Required property 'keypad' missing at ${reader.path}"),
            button = button ?: throw JsonDataException("Required property 'button' missing at ${reader.path}"),
            callAssist = callAssist ?: throw JsonDataException("Required property 'callAssist' missing at ${reader.path}"),
            cardView = cardView ?: throw JsonDataException("Required property 'cardView' missing at ${reader.path}"),
            dialog = dialog ?: throw JsonDataException("Required property 'dialog' missing at ${reader.path}"),
            ticketDetail = ticketDetail ?: throw JsonDataException("Required property 'ticketDetail' missing at ${reader.path}"),
            queuingQuotaExceededDialog = queuingQuotaExceededDialog ?: throw JsonDataException(
                "Required property 'queuingQuotaExceededDialog' missing at ${reader.path}"),
        )
    }

    /**
     * A null value throws NullPointerException; callers that need a JSON null must wrap this
     * adapter with nullSafe(), which handles null before this method is called.
     */
    override fun toJson(writer: JsonWriter, value: SignageStyle?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All fifteen keys are written unconditionally, in the same order as options, so every
        // required name is present when the output is read back through fromJson.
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

    override fun toString(): String = "GeneratedJsonAdapter(SignageStyle)"
}
