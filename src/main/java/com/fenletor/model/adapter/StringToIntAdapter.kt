/*
 * Writes @IntString Ints as decimal strings. Reading parses with toInt, which rejects "1.5".
 */
package com.fenletor.model.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class StringToIntAdapter {
    @ToJson
    fun toJson(@IntString value: Int): String = value.toString()

    @FromJson
    @IntString
    fun fromJson(value: String): Int = value.toInt()
}
