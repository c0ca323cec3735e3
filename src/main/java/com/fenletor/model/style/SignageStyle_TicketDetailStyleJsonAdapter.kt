/*
 * Converts a SignageStyle.TicketDetailStyle to and from a JSON object of ten keys: five colour
 * Ints, three TextSize objects, one plain Float for ticketNoTextSize and a TicketInfo under
 * showInfo. The four value adapters are looked up once from the given Moshi and are shared across
 * calls. The colour adapter carries the ColorInt qualifier, so the Moshi instance can supply a
 * separate Int adapter for it. fromJson reads keys in any order into nullable locals and builds
 * the style only after endObject, failing with JsonDataException on a null or missing key; toJson
 * writes the keys in the fixed order shown.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.TicketInfo
import com.fenletor.model.adapter.ColorInt

class SignageStyle_TicketDetailStyleJsonAdapter(moshi: Moshi) :
    JsonAdapter<SignageStyle.TicketDetailStyle>() {
  /**
   * The order here fixes the indices matched in fromJson, so inserting a name shifts every later
   * case.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("titleTextColor", "titleTextSize",
      "ticketNoTextColor", "ticketNoTextSize", "infoTitleTextColor", "infoTitleTextSize",
      "infoTextColor", "infoTextSize", "backgroundColor", "showInfo")

  /**
   * The name string must match this field, since the ColorInt annotation is found by reflecting on
   * it; all five colour keys reuse this one adapter.
   */
  @field:ColorInt
  private val intAtColorIntAdapter: JsonAdapter<Int> =
      moshi.adapter(Int::class.java, Types.getFieldJsonQualifierAnnotations(javaClass,
      "intAtColorIntAdapter"), "titleTextColor")

  /**
   * Nested TextSize objects are passed to the Moshi instance's adapter for that type rather than
   * parsed here.
   */
  private val textSizeAdapter: JsonAdapter<TextSize> =
      moshi.adapter(TextSize::class.java, kotlin.collections.emptySet(), "titleTextSize")

  /**
   * Only ticketNoTextSize is a bare number; the other three sizes are TextSize objects.
   */
  private val floatAdapter: JsonAdapter<Float> =
      moshi.adapter(Float::class.javaPrimitiveType, kotlin.collections.emptySet(), "ticketNoTextSize")

  private val ticketInfoAdapter: JsonAdapter<TicketInfo> =
      moshi.adapter(TicketInfo::class.java, kotlin.collections.emptySet(), "showInfo")

  /**
   * Throws on null instead of writing a JSON null; a caller holding a nullable value wraps the
   * adapter in nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: SignageStyle.TicketDetailStyle?) {
    if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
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
    writer.name("showInfo")
    ticketInfoAdapter.toJson(writer, value.showInfo)
    writer.endObject()
  }

  override fun fromJson(reader: JsonReader): SignageStyle.TicketDetailStyle {
    var titleTextColor: Int? = null
    var titleTextSize: TextSize? = null
    var ticketNoTextColor: Int? = null
    var ticketNoTextSize: Float? = null
    var infoTitleTextColor: Int? = null
    var infoTitleTextSize: TextSize? = null
    var infoTextColor: Int? = null
    var infoTextSize: TextSize? = null
    var backgroundColor: Int? = null
    var showInfo: TicketInfo? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Example: for an object holding showInfo and an extra key, showInfo hits case 9, and the
      // extra key hits -1, where both its name and value are skipped so the loop can go on; a
      // repeated key overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> titleTextColor = intAtColorIntAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'titleTextColor' was null at ${reader.path}")
        1 -> titleTextSize = textSizeAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'titleTextSize' was null at ${reader.path}")
        2 -> ticketNoTextColor = intAtColorIntAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'ticketNoTextColor' was null at ${reader.path}")
        3 -> ticketNoTextSize = floatAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'ticketNoTextSize' was null at ${reader.path}")
        4 -> infoTitleTextColor = intAtColorIntAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'infoTitleTextColor' was null at ${reader.path}")
        5 -> infoTitleTextSize = textSizeAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'infoTitleTextSize' was null at ${reader.path}")
        6 -> infoTextColor = intAtColorIntAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'infoTextColor' was null at ${reader.path}")
        7 -> infoTextSize = textSizeAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'infoTextSize' was null at ${reader.path}")
        8 -> backgroundColor = intAtColorIntAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'backgroundColor' was null at ${reader.path}")
        // A JSON null under any key fails here at once with that key's path, before the
        // missing-key checks run.
        9 -> showInfo = ticketInfoAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'showInfo' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // endObject comes before the required checks, so a missing key is reported with the path of
    // the enclosing object rather than of a member.
    reader.endObject()
    return SignageStyle.TicketDetailStyle(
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
            "Required property 'backgroundColor' missing at ${reader.path}"),
        showInfo = showInfo ?: throw JsonDataException("Required property 'showInfo' missing at ${reader.path}")
    )
  }

  override fun toString(): String = "GeneratedJsonAdapter(SignageStyle.TicketDetailStyle)"
}
