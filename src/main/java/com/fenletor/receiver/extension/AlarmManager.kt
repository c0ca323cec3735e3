/*
 * Schedules an alarm with the call suited to the device's API level.
 */
package com.fenletor.receiver.extension

import android.app.AlarmManager
import android.app.PendingIntent
import android.os.Build

fun AlarmManager.setAlarm(type: Int, triggerAtMillis: Long, operation: PendingIntent) {
    // KitKat through Lollipop get exact timing; Marshmallow and later also fire while the device
    // is in Doze idle.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        setExact(type, triggerAtMillis, operation)
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        setExactAndAllowWhileIdle(type, triggerAtMillis, operation)
    } else {
        set(type, triggerAtMillis, operation)
    }
}
