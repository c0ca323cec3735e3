/*
 * Three connection states, each carrying a string code: "0", "1" or "2".
 */
package com.fenletor.model

enum class MQTTConnection(val value: String) {
    Disconnected("0"),
    Connecting("1"),
    Connected("2")
}
