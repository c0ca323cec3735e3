/*
 * Pairs an MQTT topic with its payload, both held as plain strings.
 */
package com.fenletor.model

data class MQTTMessage(val topic: String, val payload: String)
