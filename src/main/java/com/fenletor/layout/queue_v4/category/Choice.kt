/*
 * Immutable data for one choice card, with Tc and En titles and optional extras.
 */
package com.fenletor.layout.queue_v4.category

data class Choice(
    val value: String,
    val titleTc: String,
    val titleEn: String,
    val remark: String?,
    val highlightedTextTc: String?,
    val highlightedTextEn: String?,
    val iconUrl: String?
)
