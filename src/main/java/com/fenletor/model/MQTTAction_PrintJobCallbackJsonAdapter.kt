/*
 * Reads and writes MQTTAction.PrintJobCallback as {"printJob": {...}}, passing the nested object
 * to the PrintJob adapter from the supplied Moshi instance. fromJson loops over the keys, keeps
 * the value under "printJob" and skips any other key together with its value. It throws
 * JsonDataException if that value is null or absent. toJson writes the one key and rejects a null
 * callback.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class MQTTAction_PrintJobCallbackJsonAdapter(
  moshi: Moshi
) : JsonAdapter<MQTTAction.PrintJobCallback>() {
  private val options: JsonReader.Options = JsonReader.Options.of("printJob")

  private val printJobAdapter: JsonAdapter<MQTTAction.PrintJobCallback.PrintJob> =
      moshi.adapter<MQTTAction.PrintJobCallback.PrintJob>(MQTTAction.PrintJobCallback.PrintJob::class.java,
      emptySet(), "printJob")

  override fun fromJson(reader: JsonReader): MQTTAction.PrintJobCallback {
    var printJob: MQTTAction.PrintJobCallback.PrintJob? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> printJob = printJobAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'printJob' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The required check happens here, so an empty object {} is read fully and then fails.
    return MQTTAction.PrintJobCallback(
        printJob = printJob ?: throw JsonDataException("Required property 'printJob' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: MQTTAction.PrintJobCallback?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("printJob")
    printJobAdapter.toJson(writer, value.printJob)
    writer.endObject()
  }

  override fun toString(): String = buildString(66) {
      append("GeneratedJsonAdapter(").append("MQTTAction.PrintJobCallback").append(')') }
}
