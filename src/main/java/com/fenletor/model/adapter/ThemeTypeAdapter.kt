/*
 * Writes every Theme as its value and reads strings back through Theme.init.
 */
package com.fenletor.model.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import com.fenletor.model.Theme

class ThemeTypeAdapter {
    @ToJson
    fun toJson(theme: Theme) = theme.value

    @FromJson
    fun fromJson(value: String): Theme = Theme.init(value)
}
