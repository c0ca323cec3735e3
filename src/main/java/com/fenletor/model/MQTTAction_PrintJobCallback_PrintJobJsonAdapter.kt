/*
 * Converts MQTTAction.PrintJobCallback.PrintJob to and from a JSON object with four required keys.
 * "source" and "token" are strings, "ticketData" is a Ticket and "printMsg" is a Label. One string
 * adapter serves both string keys, and the nested objects go to the Ticket and Label adapters from
 * the supplied Moshi instance. Reading fills four local variables and builds the PrintJob only
 * after the closing brace; writing emits the keys in the order listed.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class MQTTAction_PrintJobCallback_PrintJobJsonAdapter(
  moshi: Moshi
) : JsonAdapter<MQTTAction.PrintJobCallback.PrintJob>() {
  /**
   * The when branches in fromJson depend on this order: source is 0, token 1, ticketData 2 and
   * printMsg 3.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("source", "token", "ticketData",
      "printMsg")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "source")

  private val ticketAdapter: JsonAdapter<Ticket> = moshi.adapter<Ticket>(Ticket::class.java,
      emptySet(), "ticket")

  private val labelAdapter: JsonAdapter<Label> = moshi.adapter<Label>(Label::class.java,
      emptySet(), "printMsg")

  override fun fromJson(reader: JsonReader): MQTTAction.PrintJobCallback.PrintJob {
    var source: String? = null
    var token: String? = null
    var ticket: Ticket? = null
    var printMsg: Label? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Key order in the input does not matter, since each match only sets its variable; a
      // repeated key keeps its last value.
      when (reader.selectName(options)) {
        0 -> source = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'source' was null at ${reader.path}")
        1 -> token = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'token' was null at ${reader.path}")
        2 -> ticket = ticketAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'ticket' was null at ${reader.path}")
        3 -> printMsg = labelAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'printMsg' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Arguments are checked in order, so input holding only "source" and "token" fails with an
    // error naming 'ticket', the first one missing.
    return MQTTAction.PrintJobCallback.PrintJob(
        source = source ?: throw JsonDataException("Required property 'source' missing at ${reader.path}"),
        token = token ?: throw JsonDataException("Required property 'token' missing at ${reader.path}"),
        ticket = ticket ?: throw JsonDataException("Required property 'ticket' missing at ${reader.path}"),
        printMsg = printMsg ?: throw JsonDataException("Required property 'printMsg' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: MQTTAction.PrintJobCallback.PrintJob?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("source")
    stringAdapter.toJson(writer, value.source)
    writer.name("token")
    stringAdapter.toJson(writer, value.token)
    // The JSON key is "ticketData", although the property is named ticket.
    writer.name("ticketData")
    ticketAdapter.toJson(writer, value.ticket)
    writer.name("printMsg")
    labelAdapter.toJson(writer, value.printMsg)
    writer.endObject()
  }

  override fun toString(): String = buildString(79) {
      append("GeneratedJsonAdapter(").append("MQTTAction.PrintJobCallback.PrintJob").append(')') }
}
