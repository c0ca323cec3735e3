/*
 * Maps QueueCustomization.SwipeAction.Style to and from a JSON object with integer background and
 * font entries. Both values pass through one unqualified Int adapter taken from Moshi. Unknown
 * keys are ignored on read, while a missing or null value for either entry throws
 * JsonDataException.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class QueueCustomization_SwipeAction_StyleJsonAdapter(moshi: Moshi):
	 JsonAdapter<QueueCustomization.SwipeAction.Style>() {
	 private val options: JsonReader.Options = JsonReader.Options.of("background", "font")

	 /**
	  * No ColorInt qualifier is requested here, unlike in the GeneralStyle adapter, so a
	  * ColorInt-specific adapter is never consulted for these values.
	  */
	 private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
		  "background")

	 override fun toString(): String =
		  "GeneratedJsonAdapter(QueueCustomization.SwipeAction.Style)"

	 override fun fromJson(reader: JsonReader): QueueCustomization.SwipeAction.Style? {
		  var background: Int? = null
		  var font: Int? = null

		  reader.beginObject()
		  while (reader.hasNext()) {
				when (reader.selectName(options)) {
					 0 -> {
						  background = intAdapter.fromJson(reader)
								?: throw JsonDataException("Non-null value 'background' was null at ${reader.path}")
					 }
					 1 -> {
						  font = intAdapter.fromJson(reader)
								?: throw JsonDataException("Non-null value 'font' was null at ${reader.path}")
					 }
					 -1 -> {
						  // Unknown name, skip it.
						  reader.skipName()
						  reader.skipValue()
					 }
				}
		  }
		  reader.endObject()
		  // For input {"background": 5}, the loop sets background to 5 and leaves font null, and
		  // this construction then throws for the missing font.
		  return QueueCustomization.SwipeAction.Style(
				background = background ?: throw JsonDataException("Required property 'background' missing at ${reader.path}"),
				font = font ?: throw JsonDataException("Required property 'font' missing at ${reader.path}")
		  )
	 }

	 override fun toJson(writer: JsonWriter, value: QueueCustomization.SwipeAction.Style?) {
		  if (value == null) {
				throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
		  }
		  writer.beginObject()
		  writer.name("background")
		  intAdapter.toJson(writer, value.background)
		  writer.name("font")
		  intAdapter.toJson(writer, value.font)
		  writer.endObject()
	 }
}
