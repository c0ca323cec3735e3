/*
 * Immutable holder for four strings, two titles and two texts.
 */
package com.fenletor.model

data class Information(
    val titleTc: String,
    val titleEn: String,
    val tc: String,
    val en: String
)
