/*
 * Converts @BooleanInt Booleans to JSON 1/0 and back. On reading, any number other than 0 or 1,
 * such as 2, throws IllegalArgumentException.
 */
package com.fenletor.model.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class IntToBooleanAdapter {
    @ToJson
    fun toJson(@BooleanInt value: Boolean): Int = when (value) {
        true -> 1
        false -> 0
    }

    @FromJson
    @BooleanInt
    fun fromJson(value: Int): Boolean = when (value) {
        0 -> false
        1 -> true
        else -> throw IllegalArgumentException("invalid value")
    }
}
