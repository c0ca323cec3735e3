/*
 * Writes @FloatString Floats as strings, so 1.5f becomes "1.5". Reading parses with toFloat, which
 * throws on text that is not a number.
 */
package com.fenletor.model.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class StringToFloatAdapter {
    @ToJson
    fun toJson(@FloatString value: Float): String = value.toString()

    @FromJson
    @FloatString
    fun fromJson(value: String): Float = value.toFloat()
}
