package com.fenletor.model.adapter

import android.graphics.Color
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class ColorCodeToColorAdapter {
    /**
     * Writes "#AARRGGBB".
     */
    @ToJson
    fun toJson(@ColorInt value: Int): String = String.format("#%08X", value)

    /**
     * Reads "#RRGGBB" or "#AARRGGBB" (or a colour name Color.parseColor knows). Other text throws
     * IllegalArgumentException.
     */
    @FromJson
    @ColorInt
    fun fromJson(value: String): Int = Color.parseColor(value)
}
