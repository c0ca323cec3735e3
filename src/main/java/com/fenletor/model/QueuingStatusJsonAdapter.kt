/*
 * Converts QueuingStatus to and from JSON through four delegate adapters, one per property type,
 * which are obtained from Moshi once at construction. fromJson reads the keys tickets, all, groups
 * and periods in any order and skips all other keys. It builds the object only when all four keys
 * are present and non-null. toJson writes the same four keys under the JSON names all and groups
 * rather than the property names.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

@Suppress("ClassName", "DEPRECATION", "unused")
class QueuingStatusJsonAdapter(moshi: Moshi) : JsonAdapter<QueuingStatus>() {
  /**
   * selectName returns the position in this list, so the order here must stay in step with the
   * when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("tickets",
      "all",
      "groups",
      "periods")

  private val mapOfStringTicketAdapter: JsonAdapter<Map<String, Ticket>> = moshi.adapter<Map<String, Ticket>>(Types.newParameterizedType(Map::class.java, String::class.java, Ticket::class.java), emptySet<Annotation>(), "tickets")

  private val arrayOfStringAdapter: JsonAdapter<Array<String>> = moshi.adapter<Array<String>>(Types.arrayOf(String::class.java), emptySet<Annotation>(), "allTickets")

  /**
   * Int::class.javaObjectType gives the boxed Integer as the key type, because a parameterized Map
   * type needs reference type arguments.
   */
  private val mapOfIntQueueStatusAdapter: JsonAdapter<Map<Int, QueueStatus>> = moshi.adapter<Map<Int, QueueStatus>>(Types.newParameterizedType(Map::class.java, Int::class.javaObjectType, QueueStatus::class.java), emptySet<Annotation>(), "queues")

  /**
   * Values are String arrays built with Types.arrayOf, to match the Array<String> property.
   */
  private val mapOfStringArrayOfStringAdapter: JsonAdapter<Map<String, Array<String>>> = moshi.adapter<Map<String, Array<String>>>(Types.newParameterizedType(Map::class.java, String::class.java, Types.arrayOf(String::class.java)), emptySet<Annotation>(), "periods")

  override fun toString(): String = "GeneratedJsonAdapter(QueuingStatus)"

  override fun fromJson(reader: JsonReader): QueuingStatus {
    var tickets: Map<String, Ticket>? = null
    var allTickets: Array<String>? = null
    var queues: Map<Int, QueueStatus>? = null
    var periods: Map<String, Array<String>>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // Example: an incoming groups key yields index 2 and fills queues. A JSON null for any of
      // the four keys throws at once, and a repeated key overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> tickets = mapOfStringTicketAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'tickets' was null at ${reader.path}")
        1 -> allTickets = arrayOfStringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'allTickets' was null at ${reader.path}")
        2 -> queues = mapOfIntQueueStatusAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'queues' was null at ${reader.path}")
        3 -> periods = mapOfStringArrayOfStringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'periods' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Check for missing required properties
    val tmpTickets = tickets ?: throw JsonDataException("Required property 'tickets' missing at ${reader.path}")
    val tmpAllTickets = allTickets ?: throw JsonDataException("Required property 'allTickets' missing at ${reader.path}")
    val tmpQueues = queues ?: throw JsonDataException("Required property 'queues' missing at ${reader.path}")
    val tmpPeriods = periods ?: throw JsonDataException("Required property 'periods' missing at ${reader.path}")
    return QueuingStatus(tmpTickets, tmpAllTickets, tmpQueues, tmpPeriods)
  }

  override fun toJson(writer: JsonWriter, value: QueuingStatus?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("tickets")
    mapOfStringTicketAdapter.toJson(writer, value.tickets)
    // Written under the JSON name all, so a round trip through fromJson lands back in allTickets.
    writer.name("all")
    arrayOfStringAdapter.toJson(writer, value.allTickets)
    writer.name("groups")
    mapOfIntQueueStatusAdapter.toJson(writer, value.queues)
    writer.name("periods")
    mapOfStringArrayOfStringAdapter.toJson(writer, value.periods)
    writer.endObject()
  }
}
