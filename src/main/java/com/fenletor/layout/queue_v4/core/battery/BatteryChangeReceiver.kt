/*
 * Listens for battery-changed broadcasts, turns each one into a BatteryStatus, stores it in a
 * shared static field and passes it to the listener. It registers itself in the constructor, so it
 * receives broadcasts as soon as it is built.
 */
package com.fenletor.layout.queue_v4.core.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

class BatteryChangeReceiver(
        val context: Context, val listener: BatteryStatusListener
) : BroadcastReceiver() {

    companion object {
        /**
         * Reading this before the first broadcast arrives throws
         * UninitializedPropertyAccessException.
         */
        @JvmStatic
        lateinit var batteryStatus: BatteryStatus
    }


    init {
        context.registerReceiver(this, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        if (Intent.ACTION_BATTERY_CHANGED == intent.action) {
            // Missing extras give a level of -1 and a null power source.
            batteryStatus = BatteryStatus(
                    BatteryStatus.State.init(intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)),
                    intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                    BatteryStatus.PowerSource.init(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1))
            )
            listener.onBatteryStatusChanged(batteryStatus)
        }
    }
}
