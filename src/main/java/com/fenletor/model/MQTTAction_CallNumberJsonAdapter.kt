/*
 * Converts the JSON object {"ticket": {...}} to and from MQTTAction.CallNumber. The nested object
 * goes to the Ticket adapter taken from the Moshi instance passed to the constructor. Reading
 * scans every key, keeps only "ticket" and skips the rest, then builds the result once the object
 * closes; writing emits that single key.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class MQTTAction_CallNumberJsonAdapter(
  moshi: Moshi
) : JsonAdapter<MQTTAction.CallNumber>() {
  /**
   * Index 0 of these options is the "ticket" key matched in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ticket")

  private val ticketAdapter: JsonAdapter<MQTTAction.CallNumber.Ticket> =
      moshi.adapter<MQTTAction.CallNumber.Ticket>(MQTTAction.CallNumber.Ticket::class.java,
      emptySet(), "ticket")

  override fun fromJson(reader: JsonReader): MQTTAction.CallNumber {
    var ticket: MQTTAction.CallNumber.Ticket? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null here fails at once, and a repeated key overwrites the earlier value.
        0 -> ticket = ticketAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'ticket' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This check runs after endObject, so an object without "ticket" fails only after it has been
    // read fully.
    return MQTTAction.CallNumber(
        ticket = ticket ?: throw JsonDataException("Required property 'ticket' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: MQTTAction.CallNumber?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ticket")
    ticketAdapter.toJson(writer, value.ticket)
    writer.endObject()
  }

  override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("MQTTAction.CallNumber").append(')') }
}
