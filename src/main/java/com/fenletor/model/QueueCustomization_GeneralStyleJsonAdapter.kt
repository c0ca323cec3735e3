/*
 * Maps QueueCustomization.GeneralStyle to and from a JSON object with fontColor, backgroundColor
 * and borderColor, each an Int with the ColorInt qualifier. One qualified Int adapter, obtained
 * from Moshi at construction, serves all three fields in both directions. Reading requires every
 * field to be present and non-null, and writing emits them in that fixed order.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

class QueueCustomization_GeneralStyleJsonAdapter(moshi: Moshi): JsonAdapter<QueueCustomization.GeneralStyle>() {
	 private val options: JsonReader.Options = JsonReader.Options.of("fontColor", "backgroundColor",
		  "borderColor")

	 @field:ColorInt
	 private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
			 Types.getFieldJsonQualifierAnnotations(javaClass,
			 "intAtColorIntAdapter"), "fontColor")

	 override fun toString(): String = "GeneratedJsonAdapter(QueueCustomization.GeneralStyle)"

	 override fun fromJson(reader: JsonReader): QueueCustomization.GeneralStyle? {
		  var fontColor: Int? = null
		  var backgroundColor: Int? = null
		  var borderColor: Int? = null

		  reader.beginObject()
		  while (reader.hasNext()) {
				when (reader.selectName(options)) {
					 0 -> {
						  // A key present with a null value fails at once. A repeated key
						  // overwrites the earlier value.
						  fontColor = intAtColorIntAdapter.fromJson(reader)
								?: throw JsonDataException("Non-null value 'fontColor' was null at ${reader.path}")
					 }
					 1 -> {
						  backgroundColor = intAtColorIntAdapter.fromJson(reader)
								?: throw JsonDataException("Non-null value 'backgroundColor' was null at ${reader.path}")
					 }
					 2 -> {
						  borderColor = intAtColorIntAdapter.fromJson(reader)
								?: throw JsonDataException("Non-null value 'borderColor' was null at ${reader.path}")
					 }
					 -1 -> {
						  // Unknown name, skip it.
						  reader.skipName()
						  reader.skipValue()
					 }
				}
		  }
		  reader.endObject()
		  // Missing colors are checked in the order fontColor, backgroundColor, borderColor, so
		  // for an empty object the message names fontColor.
		  return QueueCustomization.GeneralStyle(
				fontColor = fontColor ?: throw JsonDataException("Required property 'fontColor' missing at ${reader.path}"),
				backgroundColor = backgroundColor ?: throw JsonDataException("Required property 'backgroundColor' missing at ${reader.path}"),
				borderColor = borderColor ?: throw JsonDataException("Required property 'borderColor' missing at ${reader.path}")
		  )
	 }

	 override fun toJson(writer: JsonWriter, value: QueueCustomization.GeneralStyle?) {
		  if (value == null) {
				throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
		  }
		  writer.beginObject()
		  writer.name("fontColor")
		  intAtColorIntAdapter.toJson(writer, value.fontColor)
		  writer.name("backgroundColor")
		  intAtColorIntAdapter.toJson(writer, value.backgroundColor)
		  writer.name("borderColor")
		  intAtColorIntAdapter.toJson(writer, value.borderColor)
		  writer.endObject()
	 }
}
