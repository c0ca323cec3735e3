/*
 * Reboot kinds, each paired with its own action string.
 */
package com.fenletor.data

enum class RebootType(val action: String) {
    SCHEDULE("scheduleReboot"),
    APP("reboot"),
    REMOTE("remoteReboot")
}
