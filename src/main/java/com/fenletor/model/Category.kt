/*
 * Holds a category's code, labels and optional nested subcategories; name and selectionTitle map
 * to the JSON names label and subCategorySelectTitle.
 */
package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Category(
    val code: String,
    @Json(name = "label") val name: Label,
    val title: Label,
    val subCategories: Array<Category>?,
    @Json(name = "subCategorySelectTitle") val selectionTitle: Label?
)
