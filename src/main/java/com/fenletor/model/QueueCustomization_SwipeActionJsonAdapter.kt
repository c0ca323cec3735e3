/*
 * Maps QueueCustomization.SwipeAction to and from a JSON object holding two Style objects under
 * skip and seated. One Style adapter from Moshi handles both keys, so both nested objects share
 * one format. Both keys are required and non-null on read, and both are written, skip first.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class QueueCustomization_SwipeActionJsonAdapter(moshi: Moshi):
	 JsonAdapter<QueueCustomization.SwipeAction>() {
	 private val options: JsonReader.Options = JsonReader.Options.of("skip", "seated")

	 private val styleAdapter: JsonAdapter<QueueCustomization.SwipeAction.Style> =
		  moshi.adapter(QueueCustomization.SwipeAction.Style::class.java, emptySet(), "skip")

	 override fun toString(): String = "GeneratedJsonAdapter(QueueCustomization.SwipeAction)"

	 override fun fromJson(reader: JsonReader): QueueCustomization.SwipeAction? {
		  var skip: QueueCustomization.SwipeAction.Style? = null
		  var seated: QueueCustomization.SwipeAction.Style? = null

		  reader.beginObject()
		  while (reader.hasNext()) {
				when (reader.selectName(options)) {
					 0 -> {
						  // A null skip or seated value is rejected immediately with its path,
						  // before the object is closed.
						  skip = styleAdapter.fromJson(reader)
								?: throw JsonDataException("Non-null value 'skip' was null at ${reader.path}")
					 }
					 1 -> {
						  seated = styleAdapter.fromJson(reader)
								?: throw JsonDataException("Non-null value 'seated' was null at ${reader.path}")
					 }
					 -1 -> {
						  // Unknown name, skip it.
						  reader.skipName()
						  // skipName and then skipValue discard both halves of an unknown entry,
						  // so the loop resumes at the next name.
						  reader.skipValue()
					 }
				}
		  }
		  reader.endObject()
		  // With an empty object, skip is checked first, so the error names skip even though
		  // seated is absent too.
		  return QueueCustomization.SwipeAction(
				skip = skip ?: throw JsonDataException("Required property 'skip' missing at ${reader.path}"),
				seated = seated ?: throw JsonDataException("Required property 'seated' missing at ${reader.path}")
		  )
	 }

	 override fun toJson(writer: JsonWriter, value: QueueCustomization.SwipeAction?) {
		  if (value == null) {
				throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
		  }
		  writer.beginObject()
		  writer.name("skip")
		  styleAdapter.toJson(writer, value.skip)
		  writer.name("seated")
		  styleAdapter.toJson(writer, value.seated)
		  writer.endObject()
	 }
}
