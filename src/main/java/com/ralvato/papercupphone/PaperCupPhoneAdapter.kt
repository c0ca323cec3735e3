package com.ralvato.papercupphone

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * The app's MQTT client: one [PaperCupPhone] at a time, events on the default EventBus.
 *
 * - Subscriptions are kept here, whether or not a connection is up: they are applied at once when
 *   connected, and again on every (re)connect, so they survive a lost connection and a
 *   disconnect/connect. [unsubscribeTopic] forgets them.
 * - [publishMessage] sends at once when connected. Without a connection, a message of QoS 1 or 2 is
 *   held (at most [MAX_HELD_MESSAGES], oldest dropped) while a connection is wanted (between
 *   [connect] and [disconnect]) and sent on connect; otherwise it is dropped.
 * - [PaperCupPhone.Event.ConnectionStatus] is posted on every change and in answer to
 *   [PaperCupPhone.Event.GetConnectionStatus]; [PaperCupPhone.Event.IncomingMessage] for each
 *   message. Changes and messages are posted from the main thread, in the order they happened; the
 *   answer to GetConnectionStatus is posted on the asker's thread.
 */
object PaperCupPhoneAdapter {
    private const val TAG = "PaperCupPhoneAdapter"
    private const val MAX_CLIENT_ID_LENGTH = 22
    const val MAX_HELD_MESSAGES = 100

    private class Held(val topic: String, val payload: String, val qos: Int, val retained: Boolean)

    private val lock = Any()
    private val subscriptions = LinkedHashMap<String, Int>()
    private val held = ArrayDeque<Held>()
    private var phone: PaperCupPhone? = null
    private var connected = false

    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "PaperCupPhone").apply { isDaemon = true }
    }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    init {
        EventBus.getDefault().register(this)
    }

    private val phoneListener = object : PaperCupPhone.Listener {
        override fun onConnected(phone: PaperCupPhone) {
            val topics: Array<String>
            val qos: IntArray
            synchronized(lock) {
                if (phone !== this@PaperCupPhoneAdapter.phone) return
                topics = subscriptions.keys.toTypedArray()
                qos = subscriptions.values.toIntArray()
            }
            phone.subscribe(topics, qos)
            setConnected(phone, true)
            sendHeld(phone)
        }

        override fun onConnectionLost(phone: PaperCupPhone) {
            setConnected(phone, false)
        }

        override fun onMessage(phone: PaperCupPhone, topic: String, message: String) {
            synchronized(lock) { if (phone !== this@PaperCupPhoneAdapter.phone) return }
            postOnMain(PaperCupPhone.Event.IncomingMessage(topic, message))
        }
    }

    private fun setConnected(phone: PaperCupPhone?, value: Boolean) {
        synchronized(lock) {
            if (phone != null && phone !== this.phone) return
            if (connected == value) return
            connected = value
        }
        postOnMain(PaperCupPhone.Event.ConnectionStatus(value))
    }

    private fun postOnMain(event: Any) {
        mainHandler.post { EventBus.getDefault().post(event) }
    }

    private fun sendHeld(phone: PaperCupPhone) {
        val toSend = synchronized(lock) {
            if (phone !== this.phone || !connected) return
            held.toList().also { held.clear() }
        }
        val unsent = toSend.filterNot { phone.publish(it.topic, it.payload, it.qos, it.retained) }
        // what could not go out stays held, in front, for the next connection
        synchronized(lock) { unsent.asReversed().forEach { held.addFirst(it) } }
    }

    /** Whether the current connection is up. */
    @JvmStatic
    fun isConnected(): Boolean = synchronized(lock) { connected }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: PaperCupPhone.Event.GetConnectionStatus) {
        EventBus.getDefault().post(PaperCupPhone.Event.ConnectionStatus(isConnected()))
    }

    /**
     * Connects to [brokerUrl] (tcp://host:port) as [clientId], replacing any earlier connection.
     * [keepAliveInterval] and [connectionTimeout] are in seconds; [credentials] may be null (no
     * user name); [will] is the last will. [topics] (with their [qos]) are added to the kept
     * subscriptions.
     */
    @JvmStatic
    fun connect(
        context: Context,
        brokerUrl: String,
        clientId: String,
        cleanSession: Boolean,
        automaticReconnect: Boolean,
        keepAliveInterval: Int,
        connectionTimeout: Int,
        credentials: PaperCupPhone.Launcher.Credentials?,
        will: PaperCupPhone.Launcher.Will?,
        topics: Array<String>,
        qos: IntArray,
    ) {
        val launcher = PaperCupPhone.Launcher(
            brokerUrl, clientId, cleanSession, automaticReconnect, keepAliveInterval, connectionTimeout, credentials, will
        )
        val newPhone = PaperCupPhone(launcher, scheduler, phoneListener)
        val old: PaperCupPhone?
        synchronized(lock) {
            remember(topics, qos)
            old = phone
            phone = newPhone
        }
        if (old != null) {
            old.hangUp()
            setConnected(null, false)
        }
        Log.i(TAG, "connect $brokerUrl as $clientId")
        newPhone.dial()
    }

    /** Ends the connection (no reconnect); the kept subscriptions stay for the next [connect]. */
    @JvmStatic
    fun disconnect(context: Context) {
        val old: PaperCupPhone?
        synchronized(lock) {
            old = phone
            phone = null
            held.clear()
        }
        if (old != null) {
            old.hangUp()
            setConnected(null, false)
        }
    }

    /**
     * The device's ANDROID_ID, upper-cased and cut to 22 characters (the id the app builds its
     * per-device topics from), or a random Paho id when there is none.
     */
    @JvmStatic
    @SuppressLint("HardwareIds")
    fun generateClientId(): String {
        val id = try {
            val context = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null) as Context?
            context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }
        } catch (e: Exception) {
            null
        }
        if (id.isNullOrEmpty()) return MqttAsyncClient.generateClientId()
        val upper = id.uppercase(Locale.getDefault())
        return if (upper.length > MAX_CLIENT_ID_LENGTH) upper.substring(0, MAX_CLIENT_ID_LENGTH) else upper
    }

    @JvmStatic
    fun subscribeTopic(topic: String, qos: Int) {
        subscribeTopics(arrayOf(topic), intArrayOf(qos))
    }

    @JvmStatic
    fun subscribeTopics(topics: Array<String>, qos: IntArray) {
        val current = synchronized(lock) {
            remember(topics, qos)
            phone
        }
        current?.subscribe(topics, IntArray(topics.size) { qos.getOrElse(it) { 1 } })
    }

    @JvmStatic
    fun unsubscribeTopic(topic: String) {
        unsubscribeTopics(arrayOf(topic))
    }

    @JvmStatic
    fun unsubscribeTopics(topics: Array<String>) {
        val current = synchronized(lock) {
            topics.forEach { subscriptions.remove(it) }
            phone
        }
        current?.unsubscribe(topics)
    }

    @JvmStatic
    fun publishMessage(topic: String, payload: String, qos: Int, retained: Boolean) {
        val current = synchronized(lock) { phone }
        if (current != null && current.publish(topic, payload, qos, retained)) return
        val queuedOn = synchronized(lock) {
            if (phone == null || qos == 0) {
                Log.w(TAG, "not connected, dropped message to $topic")
                return
            }
            if (held.size >= MAX_HELD_MESSAGES) held.removeFirst()
            held.addLast(Held(topic, payload, qos, retained))
            phone
        }
        if (queuedOn != null) sendHeld(queuedOn)
    }

    /** The kept subscriptions, topic to QoS. */
    @JvmStatic
    fun getSubscriptions(): Map<String, Int> = synchronized(lock) { LinkedHashMap(subscriptions) }

    private fun remember(topics: Array<String>, qos: IntArray) {
        topics.forEachIndexed { i, t -> subscriptions[t] = qos.getOrElse(i) { 1 } }
    }
}
