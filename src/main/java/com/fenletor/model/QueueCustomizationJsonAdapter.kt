/*
 * Converts QueueCustomization to and from a JSON object, handing the nested button and
 * swipe-action objects to adapters looked up once from Moshi at construction. Reading walks the
 * object's names, keeps the last value seen for each known key and skips unknown ones. Writing
 * always emits both keys in a fixed order.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class QueueCustomizationJsonAdapter(moshi: Moshi): JsonAdapter<QueueCustomization>() {
	 /**
	  * selectName returns the index in this list: 0 for buttonStyle and 1 for swipeAction, which
	  * is what the when branches below match on.
	  */
	 private val options: JsonReader.Options = JsonReader.Options.of("buttonStyle", "swipeAction")

	 private val generalStyleAdapter: JsonAdapter<QueueCustomization.GeneralStyle> = moshi.adapter(QueueCustomization.GeneralStyle::class.java,
		  emptySet(), "button")

	 private val nullableSwipeActionAdapter: JsonAdapter<QueueCustomization.SwipeAction?> =
		  moshi.adapter(QueueCustomization.SwipeAction::class.java, emptySet(), "swipeAction")

	 override fun toString(): String = "GeneratedJsonAdapter(QueueCustomization)"

	 override fun fromJson(reader: JsonReader): QueueCustomization? {
		  var button: QueueCustomization.GeneralStyle? = null
		  var swipeAction: QueueCustomization.SwipeAction? = null

		  reader.beginObject()
		  while (reader.hasNext()) {
				when (reader.selectName(options)) {
					 0 -> {
						  button = generalStyleAdapter.fromJson(reader)
								?: throw JsonDataException("Non-null value 'button' was null at ${reader.path}")
					 }
					 1 -> {
						  // A JSON null here is accepted and leaves swipeAction null, the same
						  // result as the key being absent.
						  swipeAction = nullableSwipeActionAdapter.fromJson(reader)
					 }
					 -1 -> {
						  // Unknown name, skip it.
						  reader.skipName()
						  reader.skipValue()
					 }
				}
		  }
		  reader.endObject()
		  // button must have appeared with a non-null value or a JsonDataException names the
		  // reader path; swipeAction may stay null.
		  return QueueCustomization(
				button = button ?: throw JsonDataException("Required property 'button' missing at ${reader.path}"),
				swipeAction = swipeAction
		  )
	 }

	 override fun toJson(writer: JsonWriter, value: QueueCustomization?) {
		  if (value == null) {
				throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
		  }
		  writer.beginObject()
		  writer.name("buttonStyle")
		  generalStyleAdapter.toJson(writer, value.button)
		  writer.name("swipeAction")
		  nullableSwipeActionAdapter.toJson(writer, value.swipeAction)
		  writer.endObject()
	 }
}
