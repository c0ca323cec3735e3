/*
 * Builds one shared Moshi instance with custom value adapters and exposes adapters for preference
 * types built from it.
 */
package com.fenletor.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.fenletor.model.adapter.ColorCodeToColorAdapter
import com.fenletor.model.adapter.IntToBooleanAdapter
import com.fenletor.model.adapter.StringToFloatAdapter
import com.fenletor.model.adapter.StringToIntAdapter
import com.fenletor.model.adapter.ThemeTypeAdapter
import java.util.Date

object MoshiAdapters {
    /**
     * Dates use RFC 3339 text and are wrapped in nullSafe, so a JSON null becomes a null Date.
     */
    val moshi: Moshi = Moshi.Builder()
            .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
            .add(StringToIntAdapter())
            .add(StringToFloatAdapter())
            .add(ColorCodeToColorAdapter())
            .add(ThemeTypeAdapter())
            .add(IntToBooleanAdapter())
            .build()

    /**
     * The reified T supplies the runtime class, for example Array<WebviewUrlInfo>::class.java for
     * PreferenceUrls.
     */
    private inline fun <reified T> adapter(): JsonAdapter<T> = moshi.adapter(T::class.java)

    val PreferenceUrls = adapter<Array<WebviewUrlInfo>>()
    val pref = adapter<Pref>()
}
