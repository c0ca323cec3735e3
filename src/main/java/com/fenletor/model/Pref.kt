package com.fenletor.model

/**
 * Model for preferences.
 */
data class Pref(
    val updateURL: String,
    val updateFolder: String,
    val updateInterval: Int,
    val useMqtt: Boolean,
    val mqttBrokerUrl: String,
    val autoStartUp: Boolean,
    val delayOnStartUp: Boolean,
    val delayOnStartUpTime: Int,
    val scheduleReboot: Boolean,
    val rebootTime: String,
    val useLocalUrl: Boolean,
    val webviewURL: String,
    val webviewUrlList: List<WebviewUrlInfo>,
    val useLocalQueueUrl: Boolean,
    val queueURL: String,
    val devicePassword: String
)
