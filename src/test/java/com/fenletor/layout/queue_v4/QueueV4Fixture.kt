package com.fenletor.layout.queue_v4

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.fenletor.model.Config
import com.fenletor.model.Label
import com.fenletor.model.TimePeriod
import com.fenletor.model.adapter.ColorCodeToColorAdapter
import com.fenletor.model.adapter.IntToBooleanAdapter
import com.fenletor.model.adapter.StringToFloatAdapter
import com.fenletor.model.adapter.StringToIntAdapter
import com.fenletor.model.adapter.SystemRoleAdapter
import com.fenletor.model.adapter.ThemeTypeAdapter
import java.util.Calendar
import java.util.Date

/**
 * The goQueue.json of src/test/resources/queue_v4 read with the adapter set QueueV4.preparations
 * builds, and time periods placed relative to the current time.
 */
object QueueV4Fixture {
    val moshi: Moshi = Moshi.Builder()
        .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
        .add(StringToIntAdapter())
        .add(StringToFloatAdapter())
        .add(ColorCodeToColorAdapter())
        .add(ThemeTypeAdapter())
        .add(IntToBooleanAdapter())
        .add(SystemRoleAdapter())
        .build()

    fun json(): String =
        requireNotNull(javaClass.getResource("/queue_v4/goQueue.json")).readText()

    fun config(json: String = json()): Config =
        requireNotNull(moshi.adapter(Config::class.java).fromJson(json))

    fun withPeriods(config: Config, vararg periods: TimePeriod): Config =
        config.copy(queue = config.queue.copy(timePeriods = arrayOf(*periods)))

    /** "HH:mm" of now plus the given minutes (wrapping round midnight). */
    fun clock(minutesFromNow: Int): String {
        val c = Calendar.getInstance()
        c.add(Calendar.MINUTE, minutesFromNow)
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
    }

    /** A period taking tickets in [getFrom, to) and serving from [from, to). */
    fun period(code: String, getFrom: String, from: String, to: String): TimePeriod =
        TimePeriod(code, Label(code, code, code), getFrom, to, from, to, arrayOf("take-away"),
            Label("later", "later", "later"), null)
}
