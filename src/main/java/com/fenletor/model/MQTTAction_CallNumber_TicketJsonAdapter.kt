/*
 * Maps MQTTAction.CallNumber.Ticket to a JSON object whose only key, "fullTicketNo", is stored in
 * the property no. So {"fullTicketNo": "A012"} reads as Ticket(no = "A012") and is written back
 * the same way. Reading skips unknown keys, and the value must be a non-null string.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class MQTTAction_CallNumber_TicketJsonAdapter(
  moshi: Moshi
) : JsonAdapter<MQTTAction.CallNumber.Ticket>() {
  private val options: JsonReader.Options = JsonReader.Options.of("fullTicketNo")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "no")

  override fun fromJson(reader: JsonReader): MQTTAction.CallNumber.Ticket {
    var no: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Error messages name the property 'no', not the JSON key "fullTicketNo".
        0 -> no = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'no' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return MQTTAction.CallNumber.Ticket(
        no = no ?: throw JsonDataException("Required property 'no' missing at ${reader.path}")
    )
  }

  /**
   * A null Ticket is rejected here; callers that need null must wrap this adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: MQTTAction.CallNumber.Ticket?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("fullTicketNo")
    stringAdapter.toJson(writer, value.no)
    writer.endObject()
  }

  override fun toString(): String = buildString(62) {
      append("GeneratedJsonAdapter(").append("MQTTAction.CallNumber.Ticket").append(')') }
}
