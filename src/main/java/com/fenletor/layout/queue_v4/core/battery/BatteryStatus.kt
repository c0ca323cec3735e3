/*
 * Immutable battery snapshot whose enums decode the integer codes sent by BatteryManager.
 */
package com.fenletor.layout.queue_v4.core.battery

data class BatteryStatus(
        val state: State, val level: Int, val powerSource: PowerSource?
) {

    enum class State {
        Unknown, Charging, Discharging, NotCharging, Full;

        /**
         * Full counts as charging, the same as Charging.
         */
        val isCharging: kotlin.Boolean
            get() = when (this) {
                Charging, Full -> true
                else -> false
            }

        companion object {
            // Maps the BatteryManager status codes (1-based) onto the enum entries
            private val values = State.values().associateBy { it.ordinal + 1 }
            /**
             * Codes outside 1 to 5 fall back to Unknown, so 3 gives Discharging and 9 gives
             * Unknown.
             */
            fun init(value: Int) = values[value] ?: Unknown
        }
    }

    enum class PowerSource(private val value: Int) {
        AC(1), USB(2), Wireless(4);

        companion object {
            private val values = PowerSource.values().associateBy { it.value }
            /**
             * Returns null for any other code, such as 0 when unplugged or the -1 default.
             */
            fun init(value: Int) = values[value]
        }
    }

}
