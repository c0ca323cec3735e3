/*
 * Reads and writes a category as a JSON object. code, label and title must be present and
 * non-null, while subCategories and subCategorySelectTitle may be absent or null. Two JSON names
 * differ from the Kotlin properties: "label" fills name and "subCategorySelectTitle" fills
 * selectionTitle, in both directions. Subcategories are an array of categories, so each nested
 * level is handled by whatever adapter the Moshi instance returns for Category, to any depth.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class CategoryJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Category>() {
  private val options: JsonReader.Options = JsonReader.Options.of("code", "label", "title",
      "subCategories", "subCategorySelectTitle")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "code")

  private val labelAdapter: JsonAdapter<Label> = moshi.adapter(Label::class.java, emptySet(), "name")

  /**
   * Each element of this array goes through the Moshi instance's Category adapter, so reading and
   * writing recurse once per nesting level.
   */
  private val nullableArrayOfCategoryAdapter: JsonAdapter<Array<Category>?> =
      moshi.adapter(Types.arrayOf(Category::class.java), emptySet(), "subCategories")

  /**
   * Reads the same Label type as labelAdapter, but its result is never null-checked, because a
   * missing or null selection title is allowed.
   */
  private val nullableLabelAdapter: JsonAdapter<Label?> =
      moshi.adapter(Label::class.java, emptySet(), "selectionTitle")

  override fun fromJson(reader: JsonReader): Category {
    var code: String? = null
    var name: Label? = null
    var title: Label? = null
    var subCategories: Array<Category>? = null
    var selectionTitle: Label? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> code = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'code' was null at ${reader.path}")
        1 -> name = labelAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'name' was null at ${reader.path}")
        2 -> title = labelAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'title' was null at ${reader.path}")
        // Branches 3 and 4 have no null check, so an explicit null and an absent key both leave
        // the field null.
        3 -> subCategories = nullableArrayOfCategoryAdapter.fromJson(reader)
        4 -> selectionTitle = nullableLabelAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Category(
        code = code ?: throw JsonDataException("Required property 'code' missing at ${reader.path}"),
        name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
        title = title ?: throw JsonDataException("Required property 'title' missing at ${reader.path}"),
        subCategories = subCategories,
        selectionTitle = selectionTitle
    )
  }

  override fun toJson(writer: JsonWriter, value: Category?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    stringAdapter.toJson(writer, value.code)
    writer.name("label")
    labelAdapter.toJson(writer, value.name)
    writer.name("title")
    labelAdapter.toJson(writer, value.title)
    // The optional fields are always named. When a value is null the writer gets a null value, and
    // the writer's serializeNulls setting decides whether that pair appears in the output.
    writer.name("subCategories")
    nullableArrayOfCategoryAdapter.toJson(writer, value.subCategories)
    writer.name("subCategorySelectTitle")
    nullableLabelAdapter.toJson(writer, value.selectionTitle)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(Category)"
}
