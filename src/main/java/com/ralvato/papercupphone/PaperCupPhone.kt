package com.ralvato.papercupphone

import android.util.Log
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * One MQTT connection over Paho, described by a [Launcher]. It connects, and when
 * [Launcher.automaticReconnect] is set it retries a failed first connect and reconnects after a
 * lost connection (1 s, doubling up to [MAX_RECONNECT_DELAY_S]). The owner
 * ([PaperCupPhoneAdapter]) is told of each connect, loss and message through [Listener]; it keeps
 * the subscriptions and re-applies them on every connect, since a clean session forgets them.
 *
 * All calls are safe from any thread. Once [hangUp] ran, the phone stays down.
 */
class PaperCupPhone internal constructor(
    val launcher: Launcher,
    private val scheduler: ScheduledExecutorService,
    private val listener: Listener,
) {
    /**
     * What [PaperCupPhoneAdapter.connect] was given: broker URL (tcp://host:port), client id,
     * clean session, automatic reconnect, keep-alive interval (s), connection timeout (s),
     * optional credentials and last will.
     */
    data class Launcher(
        val brokerUrl: String,
        val clientId: String,
        val cleanSession: Boolean,
        val automaticReconnect: Boolean,
        val keepAliveInterval: Int,
        val connectionTimeout: Int,
        val credentials: Credentials?,
        val will: Will?,
    ) {
        /** The last will: published by the broker when this client goes away without hanging up. */
        data class Will(val topic: String, val payload: String, val qos: Int, val retained: Boolean)

        data class Credentials(val userName: String, val password: String)
    }

    /** The events posted on (and, for GetConnectionStatus, read from) the default EventBus. */
    sealed class Event {
        /** Posted by the app; answered with a [ConnectionStatus]. */
        object GetConnectionStatus : Event() {
            init {
                // The answer comes from the adapter, which registers on first use.
                PaperCupPhoneAdapter.isConnected()
            }
        }

        /** Posted on every change of the connection and in answer to [GetConnectionStatus]. */
        data class ConnectionStatus(val isConnected: Boolean) : Event()

        /** One message that arrived on a subscribed topic; the payload as UTF-8 text. */
        data class IncomingMessage(val topic: String, val message: String) : Event()
    }

    internal interface Listener {
        fun onConnected(phone: PaperCupPhone)
        fun onConnectionLost(phone: PaperCupPhone)
        fun onMessage(phone: PaperCupPhone, topic: String, message: String)
    }

    private val lock = Any()
    private var client: MqttAsyncClient? = null
    private var hungUp = false
    private var connecting = false
    private var reconnectDelayS = 1L

    val isConnected: Boolean
        get() = synchronized(lock) { !hungUp && client?.isConnected == true }

    /** Starts the first connect attempt. */
    fun dial() {
        scheduler.execute { attempt() }
    }

    private fun attempt() {
        val c: MqttAsyncClient
        synchronized(lock) {
            if (hungUp || connecting || client?.isConnected == true) return
            c = client ?: try {
                MqttAsyncClient(launcher.brokerUrl, launcher.clientId, MemoryPersistence()).also {
                    it.setCallback(callback)
                    client = it
                }
            } catch (e: Exception) {
                // A broker URL Paho cannot use: nothing to retry.
                Log.e(TAG, "cannot use broker ${launcher.brokerUrl}", e)
                return
            }
            connecting = true
        }
        try {
            c.connect(options(), null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    synchronized(lock) {
                        connecting = false
                        reconnectDelayS = 1L
                        if (hungUp) return
                    }
                    Log.i(TAG, "connected to ${launcher.brokerUrl} as ${launcher.clientId}")
                    listener.onConnected(this@PaperCupPhone)
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    synchronized(lock) { connecting = false }
                    Log.w(TAG, "connect to ${launcher.brokerUrl} failed: $exception")
                    scheduleReconnect()
                }
            })
        } catch (e: Exception) {
            synchronized(lock) { connecting = false }
            Log.w(TAG, "connect to ${launcher.brokerUrl} failed: $e")
            scheduleReconnect()
        }
    }

    private fun options() = MqttConnectOptions().apply {
        isCleanSession = launcher.cleanSession
        keepAliveInterval = launcher.keepAliveInterval
        connectionTimeout = launcher.connectionTimeout
        // Reconnects are this class's own, so that a failed first connect is retried too.
        isAutomaticReconnect = false
        maxInflight = 100
        launcher.credentials?.let {
            userName = it.userName
            password = it.password.toCharArray()
        }
        launcher.will?.let { setWill(it.topic, it.payload.toByteArray(Charsets.UTF_8), it.qos, it.retained) }
    }

    private fun scheduleReconnect() {
        val delay: Long
        synchronized(lock) {
            if (hungUp || !launcher.automaticReconnect) return
            delay = reconnectDelayS
            reconnectDelayS = minOf(reconnectDelayS * 2, MAX_RECONNECT_DELAY_S)
        }
        try {
            scheduler.schedule({ attempt() }, delay, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.w(TAG, "reconnect not scheduled: $e")
        }
    }

    private val callback = object : MqttCallback {
        override fun connectionLost(cause: Throwable?) {
            Log.w(TAG, "connection to ${launcher.brokerUrl} lost: $cause")
            synchronized(lock) {
                if (hungUp) return
                reconnectDelayS = 1L
            }
            listener.onConnectionLost(this@PaperCupPhone)
            scheduleReconnect()
        }

        override fun messageArrived(topic: String, message: MqttMessage) {
            listener.onMessage(this@PaperCupPhone, topic, String(message.payload, Charsets.UTF_8))
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {}
    }

    /** Subscribes now if connected; false if not (the adapter applies it on the next connect). */
    fun subscribe(topics: Array<String>, qos: IntArray): Boolean {
        if (topics.isEmpty()) return true
        val c = connectedClient() ?: return false
        return try {
            c.subscribe(topics, qos)
            true
        } catch (e: Exception) {
            Log.w(TAG, "subscribe ${topics.joinToString()} failed: $e")
            false
        }
    }

    fun unsubscribe(topics: Array<String>) {
        if (topics.isEmpty()) return
        val c = connectedClient() ?: return
        try {
            c.unsubscribe(topics)
        } catch (e: Exception) {
            Log.w(TAG, "unsubscribe ${topics.joinToString()} failed: $e")
        }
    }

    /** Publishes now if connected; false if not sent. */
    fun publish(topic: String, payload: String, qos: Int, retained: Boolean): Boolean {
        val c = connectedClient() ?: return false
        return try {
            c.publish(topic, payload.toByteArray(Charsets.UTF_8), qos, retained)
            true
        } catch (e: Exception) {
            Log.w(TAG, "publish to $topic failed: $e")
            false
        }
    }

    private fun connectedClient(): MqttAsyncClient? = synchronized(lock) {
        client?.takeIf { !hungUp && it.isConnected }
    }

    /**
     * Disconnects for good (a normal DISCONNECT, so the broker does not publish the will) and
     * releases the client. Returns whether it was connected.
     */
    fun hangUp(): Boolean {
        val c: MqttAsyncClient?
        val wasConnected: Boolean
        synchronized(lock) {
            if (hungUp) return false
            hungUp = true
            c = client
            client = null
            wasConnected = c?.isConnected == true
        }
        // The DISCONNECT may wait on the network, so it runs on the scheduler, not the caller.
        if (c != null) scheduler.execute { release(c) }
        return wasConnected
    }

    private fun release(c: MqttAsyncClient) {
        try {
            if (c.isConnected) c.disconnect(500L).waitForCompletion(2000L)
        } catch (e: Exception) {
            Log.w(TAG, "disconnect failed: $e")
        }
        try {
            c.disconnectForcibly(0L, 0L)
        } catch (e: Exception) {
        }
        try {
            c.close()
        } catch (e: Exception) {
        }
    }

    companion object {
        private const val TAG = "PaperCupPhone"
        const val MAX_RECONNECT_DELAY_S = 30L
    }
}
