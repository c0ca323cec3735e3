/*
 * Static battery helpers. BatteryIntent registers a null receiver, which returns the last sticky
 * battery-changed intent without subscribing, and reads the status and plug extras from it, using
 * -1 when there is no intent. unRegisterReceiver removes a receiver registered elsewhere, such as
 * a BatteryChangeReceiver.
 */
package com.fenletor.layout.queue_v4.core.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

class BatteryStatusManager {

    companion object {

        fun BatteryIntent(context: Context) {
            val batteryIntent = context.registerReceiver(
                    null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )

            val status: Int = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            val isCharging: Boolean = status == BatteryManager.BATTERY_STATUS_CHARGING

            val chargePlug: Int = batteryIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        }

        fun unRegisterReceiver(context: Context, receiver: BroadcastReceiver){
            context.unregisterReceiver(receiver)
        }
    }
}
