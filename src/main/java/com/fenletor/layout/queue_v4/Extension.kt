/*
 * Provides the queue screens' label lookup, which falls back to a label made from the key, and
 * checks of whether the current clock time lies in a daily hour:minute window. isDuring stores the
 * current time in the shared now before it builds either bound, because createCalendarByTime
 * clones now, so both bounds fall on today's date.
 */
package com.fenletor.layout.queue_v4

import com.fenletor.model.Label
import com.fenletor.model.TimePeriod
import java.util.Calendar

/**
 * A missing key yields Label(key, key, key), so the result is never null and the raw key is shown.
 */
fun Map<String, Label>.find(key: String): Label {
    return this[key] ?: Label(key, key, key)
}

@JvmName("findIn")
fun find(labels: Map<String, Label>, key: String): Label = labels.find(key)

fun isAvailable(timePeriod: TimePeriod): Boolean {
    return isDuring(timePeriod.availableTime, timePeriod.endTime)
}

fun isStarted(timePeriod: TimePeriod): Boolean {
    return isDuring(timePeriod.startTime, timePeriod.endTime)
}

/**
 * A start at or after the end is read as a window across midnight, e.g. 08:00 to 01:00: at 23:00
 * the end moves to tomorrow (true), at 00:30 the start moves to yesterday (true), and at 03:00
 * neither moves (false).
 */
fun isDuring(startTime: String, endTime: String): Boolean {
    now = Calendar.getInstance()
    val calStart = createCalendarByTime(startTime)
    val calEnd = createCalendarByTime(endTime)

    // handle cross-time range like 08:00 - 01:00
    if (calStart.timeInMillis >= calEnd.timeInMillis) {
        if (calStart.timeInMillis <= now.timeInMillis && now.timeInMillis >= calEnd.timeInMillis) {
            // already past the start: the end falls on the next day
            calEnd.add(Calendar.DAY_OF_YEAR, 1)
        } else if (calStart.timeInMillis > now.timeInMillis && calEnd.timeInMillis >= now.timeInMillis) {
            // still before the end: the start fell on the previous day
            calStart.add(Calendar.DAY_OF_YEAR, -1)
        }
    }
    return (calStart.timeInMillis <= now.timeInMillis && now.timeInMillis < calEnd.timeInMillis)
}

lateinit var now: Calendar

/**
 * Hours and minutes come from the first two ":"-separated parts; non-numeric parts or a missing
 * colon throw.
 */
private fun createCalendarByTime(time: String): Calendar {
    val c = now.clone() as Calendar
    val numbers = time.split(":").map {
        it.toInt()
    }
    c.set(Calendar.HOUR_OF_DAY, numbers[0])
    c.set(Calendar.MINUTE, numbers[1])
    c.set(Calendar.SECOND, 0)
    return c
}
