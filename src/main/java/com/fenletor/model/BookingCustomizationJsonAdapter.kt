/*
 * Converts BookingCustomization to and from a JSON object holding three colour integers and eight
 * nested style objects. The constructor resolves one adapter per value type from the given Moshi:
 * the colours go through an Int adapter chosen by the @ColorInt qualifier, and each style adapter
 * is reused for every field of its type. fromJson reads keys in any order, skips unknown ones and
 * throws JsonDataException on a null or absent field, while toJson writes all eleven keys in a
 * fixed order. Several wire keys differ from property names; for example enabledStyle feeds
 * enabled and calendarViewStyle feeds calendar.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.BookingCustomization.BookingDetailStyle
import com.fenletor.model.BookingCustomization.CalendarStyle
import com.fenletor.model.BookingCustomization.CardViewStyle
import com.fenletor.model.BookingCustomization.GeneralStyle
import com.fenletor.model.BookingCustomization.SearchBarStyle
import com.fenletor.model.BookingCustomization.StatusStyle
import com.fenletor.model.adapter.ColorInt

@Suppress(
    names = [
        "DEPRECATION",
        "ClassName",
        "REDUNDANT_PROJECTION",
        "RedundantExplicitType",
        "LocalVariableName",
    ]
)
class BookingCustomizationJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<BookingCustomization>() {
    /**
     * Positions matter: mainFontColor is index 0 and searchBar index 10, matching the when
     * branches in fromJson, and any renamed wire key needs the same change in toJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("mainFontColor", "subFontColor", "backgroundColor",
    "enabledStyle", "disabledStyle", "buttonStyle", "statusStyle", "cardViewStyle",
    "calendarViewStyle", "bookingDetailStyle", "searchBar")

    // The qualifier on this field is looked up reflectively when building the adapter.
    @field:ColorInt
    private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
    Types.getFieldJsonQualifierAnnotations(BookingCustomizationJsonAdapter::class.java,
    "intAtColorIntAdapter"), "mainFontColor")

    /**
     * One GeneralStyle adapter serves enabled, disabled and button alike, so a change to how
     * GeneralStyle is read or written affects all three keys.
     */
    private val generalStyleAdapter: JsonAdapter<GeneralStyle> =
    moshi.adapter(GeneralStyle::class.java, emptySet(), "enabled")

    private val statusStyleAdapter: JsonAdapter<StatusStyle> =
    moshi.adapter(StatusStyle::class.java, emptySet(), "status")

    private val cardViewStyleAdapter: JsonAdapter<CardViewStyle> =
    moshi.adapter(CardViewStyle::class.java, emptySet(), "cardView")

    private val calendarStyleAdapter: JsonAdapter<CalendarStyle> =
    moshi.adapter(CalendarStyle::class.java, emptySet(), "calendar")

    private val bookingDetailStyleAdapter: JsonAdapter<BookingDetailStyle> =
    moshi.adapter(BookingDetailStyle::class.java, emptySet(), "bookingDetail")

    private val searchBarStyleAdapter: JsonAdapter<SearchBarStyle> =
    moshi.adapter(SearchBarStyle::class.java, emptySet(), "searchBar")

    /**
     * Each style value is consumed whole by its nested adapter, so this loop only ever sees the
     * eleven top-level keys plus any unknown ones.
     */
    override fun fromJson(reader: JsonReader): BookingCustomization {
        var mainFontColor: Int? = null
        var subFontColor: Int? = null
        var backgroundColor: Int? = null
        var enabled: GeneralStyle? = null
        var disabled: GeneralStyle? = null
        var button: GeneralStyle? = null
        var status: StatusStyle? = null
        var cardView: CardViewStyle? = null
        var calendar: CalendarStyle? = null
        var bookingDetail: BookingDetailStyle? = null
        var searchBar: SearchBarStyle? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // All three colour fields share the qualified adapter; how a colour looks in JSON
                // is decided there, and a null result is rejected here.
                0 -> mainFontColor = intAtColorIntAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'mainFontColor' was null at ${reader.path}")
                1 -> subFontColor = intAtColorIntAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'subFontColor' was null at ${reader.path}")
                2 -> backgroundColor = intAtColorIntAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'backgroundColor' was null at ${reader.path}")
                // If the same key appears twice, the later value replaces the earlier one.
                3 -> enabled = generalStyleAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'enabled' was null at ${reader.path}")
                4 -> disabled = generalStyleAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'disabled' was null at ${reader.path}")
                5 -> button = generalStyleAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'button' was null at ${reader.path}")
                6 -> status = statusStyleAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'status' was null at ${reader.path}")
                7 -> cardView = cardViewStyleAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'cardView' was null at ${reader.path}")
                8 -> calendar = calendarStyleAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'calendar' was null at ${reader.path}")
                9 -> bookingDetail = bookingDetailStyleAdapter.fromJson(reader) ?:
                throw JsonDataException("Non-null value 'bookingDetail' was null at ${reader.path}")
                10 -> searchBar = searchBarStyleAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'searchBar' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both name and value lets unknown keys, even with nested objects as
                    // values, pass without breaking the read.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Checks run in constructor-argument order, so with both mainFontColor and searchBar
        // absent the exception names mainFontColor.
        return BookingCustomization(
            mainFontColor = mainFontColor ?: throw JsonDataException(
            "Required property 'mainFontColor' missing at ${reader.path}"),
            subFontColor = subFontColor ?: throw JsonDataException(
            "Required property 'subFontColor' missing at ${reader.path}"),
            backgroundColor = backgroundColor ?: throw JsonDataException(
            "Required property 'backgroundColor' missing at ${reader.path}"),
            enabled = enabled ?: throw JsonDataException("Required property 'enabled' missing at ${reader.path}"),
            disabled = disabled ?: throw JsonDataException("Required property 'disabled' missing at ${reader.path}"),
            button = button ?: throw JsonDataException("Required property 'button' missing at ${reader.path}"),
            status = status ?: throw JsonDataException("Required property 'status' missing at ${reader.path}"),
            cardView = cardView ?: throw JsonDataException("Required property 'cardView' missing at ${reader.path}"),
            calendar = calendar ?: throw JsonDataException("Required property 'calendar' missing at ${reader.path}"),
            bookingDetail = bookingDetail ?: throw JsonDataException(
            "Required property 'bookingDetail' missing at ${reader.path}"),
            searchBar = searchBar ?: throw JsonDataException("Required property 'searchBar' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: BookingCustomization?) {
        // A null value is rejected; writing null needs the adapter wrapped with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("mainFontColor")
        intAtColorIntAdapter.toJson(writer, value.mainFontColor)
        writer.name("subFontColor")
        intAtColorIntAdapter.toJson(writer, value.subFontColor)
        writer.name("backgroundColor")
        intAtColorIntAdapter.toJson(writer, value.backgroundColor)
        // Output uses wire names, not property names: value.enabled goes out under enabledStyle,
        // and the later style fields likewise.
        writer.name("enabledStyle")
        generalStyleAdapter.toJson(writer, value.enabled)
        writer.name("disabledStyle")
        generalStyleAdapter.toJson(writer, value.disabled)
        writer.name("buttonStyle")
        generalStyleAdapter.toJson(writer, value.button)
        writer.name("statusStyle")
        statusStyleAdapter.toJson(writer, value.status)
        writer.name("cardViewStyle")
        cardViewStyleAdapter.toJson(writer, value.cardView)
        writer.name("calendarViewStyle")
        calendarStyleAdapter.toJson(writer, value.calendar)
        writer.name("bookingDetailStyle")
        bookingDetailStyleAdapter.toJson(writer, value.bookingDetail)
        writer.name("searchBar")
        searchBarStyleAdapter.toJson(writer, value.searchBar)
        writer.endObject()
    }

    /**
     * The capacity 51 only sizes the initial buffer for this fixed label.
     */
    override fun toString(): String = buildString(51) {
        append("GeneratedJsonAdapter(").append("BookingCustomization")
        append(')')
    }
}
