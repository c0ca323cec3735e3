/*
 * Callback that receives each new battery snapshot from BatteryChangeReceiver.
 */
package com.fenletor.layout.queue_v4.core.battery

interface BatteryStatusListener {
    fun onBatteryStatusChanged(batteryStatus: BatteryStatus?)
}
