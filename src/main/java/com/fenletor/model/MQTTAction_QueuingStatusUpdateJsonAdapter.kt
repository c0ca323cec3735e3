/*
 * Reads and writes MQTTAction.QueuingStatusUpdate as a JSON object whose single key, "queue",
 * holds a QueuingStatus. That value is handled by the QueuingStatus adapter from the supplied
 * Moshi instance. Reading skips unknown keys, while a null or missing "queue" throws
 * JsonDataException.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class MQTTAction_QueuingStatusUpdateJsonAdapter(
  moshi: Moshi
) : JsonAdapter<MQTTAction.QueuingStatusUpdate>() {
  private val options: JsonReader.Options = JsonReader.Options.of("queue")

  private val queuingStatusAdapter: JsonAdapter<QueuingStatus> =
      moshi.adapter<QueuingStatus>(QueuingStatus::class.java, emptySet(), "status")

  override fun fromJson(reader: JsonReader): MQTTAction.QueuingStatusUpdate {
    var status: QueuingStatus? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Errors name 'status', the property, rather than the JSON key "queue".
        0 -> status = queuingStatusAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'status' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return MQTTAction.QueuingStatusUpdate(
        status = status ?: throw JsonDataException("Required property 'status' missing at ${reader.path}")
    )
  }

  /**
   * Null input throws NullPointerException, so use nullSafe() for nullable values; the output
   * always has the form {"queue": ...}.
   */
  override fun toJson(writer: JsonWriter, value: MQTTAction.QueuingStatusUpdate?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("queue")
    queuingStatusAdapter.toJson(writer, value.status)
    writer.endObject()
  }

  /**
   * Returns a fixed label naming the handled type; the 63 passed to buildString is only the
   * starting buffer capacity.
   */
  override fun toString(): String = buildString(63) {
      append("GeneratedJsonAdapter(").append("MQTTAction.QueuingStatusUpdate").append(')') }
}
