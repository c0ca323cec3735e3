/*
 * Holds four Int colour values for a queue, each marked @ColorInt.
 */
package com.fenletor.model

import com.squareup.moshi.JsonClass
import com.fenletor.model.adapter.ColorInt

@JsonClass(generateAdapter = true)
data class QueueStyle(
    @ColorInt val background: Int,
    @ColorInt val font: Int,
    @ColorInt val headFont: Int,
    @ColorInt val noFont: Int
)
