/*
 * Converts ClientStyle.TicketDetailStyle to and from a JSON object of nine required, non-null
 * keys: five colours, three sizes read as TextSize and one size read as Float. Three delegate
 * adapters come from the Moshi passed in: a ColorInt-qualified Int adapter shared by all colour
 * keys, a TextSize adapter and a Float adapter. fromJson fills nullable locals in whatever order
 * the keys arrive and skips unknown keys. It checks every field only when the object closes, and
 * toJson writes the nine keys in declaration order.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

@Suppress("unused")
public class ClientStyle_TicketDetailStyleJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ClientStyle.TicketDetailStyle>() {
  /**
   * The position in this list is the index selectName returns, so inserting a name shifts every
   * later when branch in fromJson. For example, infoTextSize is 7 and backgroundColor is 8.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("titleTextColor",
      "titleTextSize", "ticketNoTextColor", "ticketNoTextSize", "infoTitleTextColor",
      "infoTitleTextSize", "infoTextColor", "infoTextSize", "backgroundColor")

  /**
   * The ColorInt qualifier is found by looking up this field by name through reflection, so the
   * string passed to getFieldJsonQualifierAnnotations must stay equal to the field name.
   */
  @field:ColorInt
  private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java,
      Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "titleTextColor")

  /**
   * The third argument names only titleTextSize, even though infoTitleTextSize and infoTextSize
   * are also read through this same adapter.
   */
  private val textSizeAdapter: JsonAdapter<TextSize> = moshi.adapter<TextSize>(TextSize::class.java,
      emptySet(), "titleTextSize")

  /**
   * Used only by ticketNoTextSize, the one size field declared as Float rather than TextSize.
   */
  private val floatAdapter: JsonAdapter<Float> = moshi.adapter<Float>(Float::class.java, emptySet(),
      "ticketNoTextSize")

  public override fun fromJson(reader: JsonReader): ClientStyle.TicketDetailStyle {
    var titleTextColor: Int? = null
    var titleTextSize: TextSize? = null
    var ticketNoTextColor: Int? = null
    var ticketNoTextSize: Float? = null
    var infoTitleTextColor: Int? = null
    var infoTitleTextSize: TextSize? = null
    var infoTextColor: Int? = null
    var infoTextSize: TextSize? = null
    var backgroundColor: Int? = null
    reader.beginObject()
    // Keys can come in any order, and each branch stores into its own local, so a repeated key
    // overwrites the earlier value.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null for a known key throws right away with the reader path. An absent key
        // is different: it is only caught after endObject.
        0 -> titleTextColor = intAtColorIntAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'titleTextColor' was null at ${reader.path}")
        1 -> titleTextSize = textSizeAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'titleTextSize' was null at ${reader.path}")
        2 -> ticketNoTextColor = intAtColorIntAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'ticketNoTextColor' was null at ${reader.path}")
        3 -> ticketNoTextSize = floatAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'ticketNoTextSize' was null at ${reader.path}")
        4 -> infoTitleTextColor = intAtColorIntAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'infoTitleTextColor' was null at ${reader.path}")
        5 -> infoTitleTextSize = textSizeAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'infoTitleTextSize' was null at ${reader.path}")
        6 -> infoTextColor = intAtColorIntAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'infoTextColor' was null at ${reader.path}")
        7 -> infoTextSize = textSizeAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'infoTextSize' was null at ${reader.path}")
        8 -> backgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'backgroundColor' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes a whole nested object or array, so an unknown key with a structured
          // value is dropped without disturbing the loop.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each elvis throws on the first still-null local in parameter order. So if both titleTextSize
    // and backgroundColor are missing, the error names titleTextSize.
    return ClientStyle.TicketDetailStyle(
        titleTextColor = titleTextColor ?: throw JsonDataException(
            "Required property 'titleTextColor' missing at ${reader.path}"),
        titleTextSize = titleTextSize ?: throw JsonDataException(
            "Required property 'titleTextSize' missing at ${reader.path}"),
        ticketNoTextColor = ticketNoTextColor ?: throw JsonDataException(
            "Required property 'ticketNoTextColor' missing at ${reader.path}"),
        ticketNoTextSize = ticketNoTextSize ?: throw JsonDataException(
            "Required property 'ticketNoTextSize' missing at ${reader.path}"),
        infoTitleTextColor = infoTitleTextColor ?: throw JsonDataException(
            "Required property 'infoTitleTextColor' missing at ${reader.path}"),
        infoTitleTextSize = infoTitleTextSize ?: throw JsonDataException(
            "Required property 'infoTitleTextSize' missing at ${reader.path}"),
        infoTextColor = infoTextColor ?: throw JsonDataException(
            "Required property 'infoTextColor' missing at ${reader.path}"),
        infoTextSize = infoTextSize ?: throw JsonDataException(
            "Required property 'infoTextSize' missing at ${reader.path}"),
        backgroundColor = backgroundColor ?: throw JsonDataException(
            "Required property 'backgroundColor' missing at ${reader.path}")
      )
  }

  /**
   * Rejects null instead of writing JSON null, so callers that need nullable output must use the
   * nullSafe wrapper.
   */
  public override fun toJson(writer: JsonWriter, value: ClientStyle.TicketDetailStyle?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("titleTextColor")
    intAtColorIntAdapter.toJson(writer, value.titleTextColor)
    writer.name("titleTextSize")
    textSizeAdapter.toJson(writer, value.titleTextSize)
    writer.name("ticketNoTextColor")
    intAtColorIntAdapter.toJson(writer, value.ticketNoTextColor)
    writer.name("ticketNoTextSize")
    floatAdapter.toJson(writer, value.ticketNoTextSize)
    writer.name("infoTitleTextColor")
    intAtColorIntAdapter.toJson(writer, value.infoTitleTextColor)
    writer.name("infoTitleTextSize")
    textSizeAdapter.toJson(writer, value.infoTitleTextSize)
    writer.name("infoTextColor")
    intAtColorIntAdapter.toJson(writer, value.infoTextColor)
    writer.name("infoTextSize")
    textSizeAdapter.toJson(writer, value.infoTextSize)
    writer.name("backgroundColor")
    intAtColorIntAdapter.toJson(writer, value.backgroundColor)
    writer.endObject()
  }

  public override fun toString(): String = buildString(51) {
      append("GeneratedJsonAdapter").append('(').append("ClientStyle.TicketDetailStyle")
      append(')')
  }
}
