/*
 * Converts between JSON objects and BookingCustomization.BookingDetailStyle values that carry
 * fifteen integer colour properties. Every property is read and written through one Int adapter
 * that carries the ColorInt qualifier and is looked up from Moshi once, when the adapter is
 * constructed. Reading collects each property into a nullable local and builds the style only
 * after the whole object is consumed. Writing emits all fifteen names in a fixed order. A property
 * that is null or absent in the input fails with a JsonDataException instead of taking a default.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

/**
 * The qualified Int adapter is resolved in the initializer below, so Moshi throws while this class
 * is being constructed, not on the first parse, if it cannot supply an Int adapter for the
 * ColorInt qualifier.
 */
class BookingCustomization_BookingDetailStyleJsonAdapter(
	moshi: Moshi
) : JsonAdapter<BookingCustomization.BookingDetailStyle>() {
	/**
	 * The position of each name is the index that selectName returns, and the when branches in
	 * fromJson depend on it. For example, "buttonColor" is twelfth in the list, so it lands in
	 * branch 11. Inserting or reordering a name here without renumbering those branches would put
	 * values into the wrong fields.
	 */
	private val options: JsonReader.Options = JsonReader.Options.of("titleFontColor",
			"titleHighlightFontColor", "fieldFontColor", "fieldBorderColor", "fieldBorderHighlightColor",
			"fieldBorderErrorColor", "radioFontColor", "selectedRadioFontColor",
			"selectedRadioBackgroundColor", "checkedFontColor", "uncheckedFontColor",
			"buttonColor", "flagIconColor", "flagBackgroundColor", "backgroundColor")

	// The qualifier annotations are read back from this field by name.
	@field:ColorInt
	private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
			Types.getFieldJsonQualifierAnnotations(BookingCustomization_BookingDetailStyleJsonAdapter::class.java,
			"intAtColorIntAdapter"), "titleFontColor")

	/**
	 * Returns a fixed label that names the target type, so the adapter can be told apart when
	 * printed or logged.
	 */
	override fun toString(): String = "GeneratedJsonAdapter(BookingCustomization.BookingDetailStyle)"

	/**
	 * Names are matched in a single pass. An unknown name is skipped, and a name that appears
	 * twice keeps the last value read. There are two ways to fail. An explicit null throws as soon
	 * as it is read. An absent property throws only after the whole object has been read.
	 */
	override fun fromJson(reader: JsonReader): BookingCustomization.BookingDetailStyle {
		// Null in these locals means the property has not been seen yet. The final constructor
		// call relies on that to tell missing properties from present ones.
		var titleFontColor: Int? = null
		var titleHighlightFontColor: Int? = null
		var fieldFontColor: Int? = null
		var fieldBorderColor: Int? = null
		var fieldBorderHighlightColor: Int? = null
		var fieldBorderErrorColor: Int? = null
		var radioFontColor: Int? = null
		var selectedRadioFontColor: Int? = null
		var selectedRadioBackgroundColor: Int? = null
		var checkedFontColor: Int? = null
		var uncheckedFontColor: Int? = null
		var buttonColor: Int? = null
		var flagIconColor: Int? = null
		var flagBackgroundColor: Int? = null
		var backgroundColor: Int? = null
		// Expects the next token to start an object. Any other token makes the reader throw before
		// a field is touched.
		reader.beginObject()
		while (reader.hasNext()) {
			// Returns -1 for any name that is not in options, which sends it to the skip branch
			// below.
			when (reader.selectName(options)) {
				// The elvis throw catches an explicit JSON null, as in {"titleFontColor": null},
				// and reports the reader path at that value.
				0 -> titleFontColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'titleFontColor' was null at ${reader.path}")

				1 -> titleHighlightFontColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'titleHighlightFontColor' was null at ${reader.path}")

				2 -> fieldFontColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'fieldFontColor' was null at ${reader.path}")

				3 -> fieldBorderColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'fieldBorderColor' was null at ${reader.path}")

				4 -> fieldBorderHighlightColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'fieldBorderHighlightColor' was null at ${reader.path}")

				5 -> fieldBorderErrorColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'fieldBorderErrorColor' was null at ${reader.path}")

				6 -> radioFontColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'radioFontColor' was null at ${reader.path}")

				7 -> selectedRadioFontColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'selectedRadioFontColor' was null at ${reader.path}")

				8 -> selectedRadioBackgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException(
						"Non-null value 'selectedRadioBackgroundColor' was null at ${reader.path}")

				9 -> checkedFontColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'checkedFontColor' was null at ${reader.path}")

				10 -> uncheckedFontColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'uncheckedFontColor' was null at ${reader.path}")

				11 -> buttonColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'buttonColor' was null at ${reader.path}")

				12 -> flagIconColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'flagIconColor' was null at ${reader.path}")

				13 -> flagBackgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'flagBackgroundColor' was null at ${reader.path}")

				14 -> backgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'backgroundColor' was null at ${reader.path}")

				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					// Consumes the whole value, including a nested object or array, so that the
					// next hasNext and selectName call starts at the following name.
					reader.skipValue()
				}
			}
		}
		// The object is closed before the required properties are checked. The path in any
		// "missing" message therefore points at this object rather than at one of its fields.
		reader.endObject()
		// Properties are checked in constructor-argument order, so only the first missing one is
		// reported. With both buttonColor and backgroundColor absent, the exception names
		// buttonColor.
		return BookingCustomization.BookingDetailStyle(
				titleFontColor = titleFontColor ?: throw JsonDataException("Required property 'titleFontColor' missing at ${reader.path}"),
				titleHighlightFontColor = titleHighlightFontColor ?: throw JsonDataException(
						"Required property 'titleHighlightFontColor' missing at ${reader.path}"),
				fieldFontColor = fieldFontColor ?: throw JsonDataException("Required property 'fieldFontColor' missing at ${reader.path}"),
				fieldBorderColor = fieldBorderColor ?: throw JsonDataException("Required property 'fieldBorderColor' missing at ${reader.path}"),
				fieldBorderHighlightColor = fieldBorderHighlightColor ?: throw JsonDataException(
						"Required property 'fieldBorderHighlightColor' missing at ${reader.path}"),
				fieldBorderErrorColor = fieldBorderErrorColor ?: throw JsonDataException(
						"Required property 'fieldBorderErrorColor' missing at ${reader.path}"),
				radioFontColor = radioFontColor ?: throw JsonDataException("Required property 'radioFontColor' missing at ${reader.path}"),
				selectedRadioFontColor = selectedRadioFontColor ?: throw JsonDataException(
						"Required property 'selectedRadioFontColor' missing at ${reader.path}"),
				selectedRadioBackgroundColor = selectedRadioBackgroundColor ?: throw JsonDataException(
						"Required property 'selectedRadioBackgroundColor' missing at ${reader.path}"),
				checkedFontColor = checkedFontColor ?: throw JsonDataException("Required property 'checkedFontColor' missing at ${reader.path}"),
				uncheckedFontColor = uncheckedFontColor ?: throw JsonDataException(
						"Required property 'uncheckedFontColor' missing at ${reader.path}"),
				buttonColor = buttonColor ?: throw JsonDataException("Required property 'buttonColor' missing at ${reader.path}"),
				flagIconColor = flagIconColor ?: throw JsonDataException("Required property 'flagIconColor' missing at ${reader.path}"),
				flagBackgroundColor = flagBackgroundColor ?: throw JsonDataException("Required property 'flagBackgroundColor' missing at ${reader.path}"),
				backgroundColor = backgroundColor ?: throw JsonDataException("Required property 'backgroundColor' missing at ${reader.path}")
		)
	}

	/**
	 * A null value is rejected with a NullPointerException. Callers that need to write null must
	 * use the nullSafe wrapper that the message names.
	 */
	override fun toJson(writer: JsonWriter, value: BookingCustomization.BookingDetailStyle?) {
		if (value == null) {
			throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
		}
		// Names are written in the same order as options, so output produced here reads back
		// through the indexed branches in fromJson without any skipping.
		writer.beginObject()
		writer.name("titleFontColor")
		intAtColorIntAdapter.toJson(writer, value.titleFontColor)
		writer.name("titleHighlightFontColor")
		intAtColorIntAdapter.toJson(writer, value.titleHighlightFontColor)
		writer.name("fieldFontColor")
		intAtColorIntAdapter.toJson(writer, value.fieldFontColor)
		writer.name("fieldBorderColor")
		intAtColorIntAdapter.toJson(writer, value.fieldBorderColor)
		writer.name("fieldBorderHighlightColor")
		intAtColorIntAdapter.toJson(writer, value.fieldBorderHighlightColor)
		writer.name("fieldBorderErrorColor")
		intAtColorIntAdapter.toJson(writer, value.fieldBorderErrorColor)
		writer.name("radioFontColor")
		intAtColorIntAdapter.toJson(writer, value.radioFontColor)
		writer.name("selectedRadioFontColor")
		intAtColorIntAdapter.toJson(writer, value.selectedRadioFontColor)
		writer.name("selectedRadioBackgroundColor")
		intAtColorIntAdapter.toJson(writer, value.selectedRadioBackgroundColor)
		writer.name("checkedFontColor")
		intAtColorIntAdapter.toJson(writer, value.checkedFontColor)
		writer.name("uncheckedFontColor")
		intAtColorIntAdapter.toJson(writer, value.uncheckedFontColor)
		writer.name("buttonColor")
		intAtColorIntAdapter.toJson(writer, value.buttonColor)
		writer.name("flagIconColor")
		intAtColorIntAdapter.toJson(writer, value.flagIconColor)
		writer.name("flagBackgroundColor")
		intAtColorIntAdapter.toJson(writer, value.flagBackgroundColor)
		writer.name("backgroundColor")
		intAtColorIntAdapter.toJson(writer, value.backgroundColor)
		// Closes the object that beginObject opened. An exception thrown earlier by a property
		// adapter leaves the writer with the object still open.
		writer.endObject()
	}
}
