package com.fenletor.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Model for queue data.
 * @param name A queue's name.
 * @param categoryCode A queue's category code.
 * @param label A queue's text.
 * @param remark A queue's additional remarks. Can be null.
 * @param index A queue's index.
 * @param minPax A queue's minimum party size.
 * @param maxPax A queue's maximum party size.
 * @param isFastPass Whether a queue is a fast pass queue.
 * @param usherStyle A queue's style on the usher view.
 * @param displayStyle A queue's style on the display view.
 */
@JsonClass(generateAdapter = true)
data class Queue(
    @Json(name = "prefix") val name: String,
    @Json(name = "category") val categoryCode: String,
    val label: Label,
    val remark: Label?,
    @Json(name = "group") val index: Int,
    @Json(name = "min") val minPax: Int,
    @Json(name = "max") val maxPax: Int,
    @Json(name = "fastpass") val isFastPass: Boolean,
    @Json(name = "usherColor") val usherStyle: QueueStyle,
    @Json(name = "displayColor") val displayStyle: QueueStyle
)
