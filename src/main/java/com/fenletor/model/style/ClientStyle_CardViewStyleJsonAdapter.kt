/*
 * Reads and writes ClientStyle.CardViewStyle as a JSON object of nine required keys. Five are
 * colours sharing one @ColorInt Int adapter, two are TextSize values, subTextSize is a plain Float
 * and backgroundColor is a GradientColors. fromJson walks the object once, keeping each value in a
 * nullable local chosen by selectName's index, and checks every key after endObject before calling
 * the constructor. toJson writes the same nine keys in the order of options, passing each value to
 * the same adapter fromJson used.
 */
package com.fenletor.model.style

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.model.adapter.ColorInt

class ClientStyle_CardViewStyleJsonAdapter(moshi: Moshi) :
    JsonAdapter<ClientStyle.CardViewStyle>() {
  /**
   * Each key's position here, 0 to 8, is its branch number in fromJson. Inserting a key in the
   * middle shifts every later branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("iconTintColor", "textColor",
      "textSize", "subTextColor", "subTextSize", "highlightTextColor", "highlightTextSize",
      "highlightBackgroundColor", "backgroundColor")

  @ColorInt
  private val intAtColorIntAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      Types.getFieldJsonQualifierAnnotations(javaClass, "intAtColorIntAdapter"), "iconTintColor")

  /**
   * Shared by textSize and highlightTextSize, both of type TextSize.
   */
  private val textSizeAdapter: JsonAdapter<TextSize> = moshi.adapter(TextSize::class.java,
      emptySet(), "textSize")

  /**
   * Only subTextSize uses this adapter, so that key is read as a float, while textSize and
   * highlightTextSize go through the TextSize adapter.
   */
  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
      emptySet(), "subTextSize")

  /**
   * Used only for backgroundColor; highlightBackgroundColor is a single colour Int, not a
   * gradient.
   */
  private val gradientColorsAdapter: JsonAdapter<GradientColors> =
      moshi.adapter(GradientColors::class.java, emptySet(), "backgroundColor")

  override fun fromJson(reader: JsonReader): ClientStyle.CardViewStyle {
    var iconTintColor: Int? = null
    var textColor: Int? = null
    var textSize: TextSize? = null
    var subTextColor: Int? = null
    var subTextSize: Float? = null
    var highlightTextColor: Int? = null
    var highlightTextSize: TextSize? = null
    var highlightBackgroundColor: Int? = null
    var backgroundColor: GradientColors? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // Each branch rejects an explicit null at once and overwrites any earlier value when a
          // key repeats.
          iconTintColor = intAtColorIntAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'iconTintColor' was null at ${reader.path}")
        }
        1 -> {
          textColor = intAtColorIntAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'textColor' was null at ${reader.path}")
        }
        2 -> {
          textSize = textSizeAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'textSize' was null at ${reader.path}")
        }
        3 -> {
          subTextColor = intAtColorIntAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'subTextColor' was null at ${reader.path}")
        }
        4 -> {
          subTextSize = floatAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'subTextSize' was null at ${reader.path}")
        }
        5 -> {
          highlightTextColor = intAtColorIntAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'highlightTextColor' was null at ${reader.path}")
        }
        6 -> {
          highlightTextSize = textSizeAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'highlightTextSize' was null at ${reader.path}")
        }
        7 -> {
          highlightBackgroundColor = intAtColorIntAdapter.fromJson(reader) ?: throw
              JsonDataException(
                  "Non-null value 'highlightBackgroundColor' was null at ${reader.path}")
        }
        8 -> {
          backgroundColor = gradientColorsAdapter.fromJson(reader) ?: throw
              JsonDataException("Non-null value 'backgroundColor' was null at ${reader.path}")
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are consumed whole, name and value, so extra keys in the JSON do not fail
          // parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The checks run in argument order and the first absent key aborts the build. So for an object
    // missing both subTextSize and backgroundColor, only subTextSize is named.
    return ClientStyle.CardViewStyle(
        iconTintColor = iconTintColor ?: throw JsonDataException(
            "Required property 'iconTintColor' missing at ${reader.path}"),
        textColor = textColor ?: throw JsonDataException(
            "Required property 'textColor' missing at ${reader.path}"),
        textSize = textSize ?: throw JsonDataException(
            "Required property 'textSize' missing at ${reader.path}"),
        subTextColor = subTextColor ?: throw JsonDataException(
            "Required property 'subTextColor' missing at ${reader.path}"),
        subTextSize = subTextSize ?: throw JsonDataException(
            "Required property 'subTextSize' missing at ${reader.path}"),
        highlightTextColor = highlightTextColor ?: throw JsonDataException(
            "Required property 'highlightTextColor' missing at ${reader.path}"),
        highlightTextSize = highlightTextSize ?: throw JsonDataException(
            "Required property 'highlightTextSize' missing at ${reader.path}"),
        highlightBackgroundColor = highlightBackgroundColor ?: throw JsonDataException(
            "Required property 'highlightBackgroundColor' missing at ${reader.path}"),
        backgroundColor = backgroundColor ?: throw JsonDataException(
            "Required property 'backgroundColor' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: ClientStyle.CardViewStyle?) {
    // Rejects null instead of writing JSON null; wrapping this adapter with nullSafe() handles
    // null before it gets here.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All nine keys are written on every call, matching the nine that fromJson requires.
    writer.beginObject()
    writer.name("iconTintColor")
    intAtColorIntAdapter.toJson(writer, value.iconTintColor)
    writer.name("textColor")
    intAtColorIntAdapter.toJson(writer, value.textColor)
    writer.name("textSize")
    textSizeAdapter.toJson(writer, value.textSize)
    writer.name("subTextColor")
    intAtColorIntAdapter.toJson(writer, value.subTextColor)
    writer.name("subTextSize")
    floatAdapter.toJson(writer, value.subTextSize)
    writer.name("highlightTextColor")
    intAtColorIntAdapter.toJson(writer, value.highlightTextColor)
    writer.name("highlightTextSize")
    textSizeAdapter.toJson(writer, value.highlightTextSize)
    writer.name("highlightBackgroundColor")
    intAtColorIntAdapter.toJson(writer, value.highlightBackgroundColor)
    writer.name("backgroundColor")
    gradientColorsAdapter.toJson(writer, value.backgroundColor)
    writer.endObject()
  }

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("ClientStyle.CardViewStyle").append(')') }
}
