/*
 * Bridges the device's MQTT connection to the rest of the app. startService connects through
 * PaperCupPhoneAdapter and subscribes the device topics, and incoming broker traffic comes back as
 * EventBus events that are handled on the main thread. A JSON payload with a non-empty action
 * field is matched against MQTTIncomingAction, and any other payload goes to MQTTReceive, which
 * reads the action from the last topic segment and then acknowledges it. Results leave as EventBus
 * posts, as calls into PlaybackManager and PanelProcessManager, or as replies published back to
 * the broker. The companion context must be set before startService or any topic-based message,
 * because the client id is read through it.
 */
package com.fenletor.mqtt

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.provider.Settings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralvato.papercupphone.PaperCupPhone
import com.ralvato.papercupphone.PaperCupPhoneAdapter
import com.orhanobut.logger.Logger
import com.fenletor.data.RebootType
import com.fenletor.data.UIEvent
import com.fenletor.media.playback.PlaybackManager
import com.fenletor.model.MQTTConnection
import com.fenletor.model.MQTTMessage
import com.fenletor.signage.core.ConfigManager
import com.fenletor.signage.core.PanelProcessManager
import com.fenletor.utils.Utils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Used through the lazy shared instance. Building it registers it with EventBus, so the subscriber
 * methods below receive events as soon as shared is first touched.
 */
class MQTTManager {
    /**
     * Values are the strings matched against the payload's action field. The topic-based path uses
     * the separate Action enum instead.
     */
    enum class MQTTIncomingAction(val value: String) {
        ChangeTime("changeTime"),
        ShowInfo("showInfo"),
        SyncFile("syncFile"),
        UpdateMenu("updateMenu"),
        UpdateApp("updateApp"),
        RestartApp("restartApp"),
        Reboot("reboot"),
        DisplayQueue("displayQueue"),
        PrintFinish("printFinish"),
        PrintFailure("printFailure"),
        PlaySound("playSound"),
        SufficientTableMode("sufficientTableMode"),
        ServiceDisabled("serviceDisabled"),
        BreakTimeEnabled("breakTimeEnabled"),
        QueuingQuotaExceed("queuingQuotaExceed"),
        UpdateSystemStatus("updateSystemStatus"),
        SyncRule("syncRule"),
        DownloadFile("downloadFile"),
        TimeIntervalRequest("timeIntervalRequest"),
        TimeIntervalChange("timeIntervalChange"),
    }

    private var mBackgroundThread: HandlerThread
    private var mBackgroundThreadHandler: Handler
    /**
     * Activities registered with doBind. Each appears at most once, because doBind skips an
     * activity that indexOf already finds.
     */
    private var mBindingActivityList = ArrayList<Activity>()
    private val mPreviousPrintJobId: HashMap<String, Boolean> = HashMap()

    init {
        // Registering here makes the @Subscribe methods live from construction on, before
        // startService has connected anything.
        EventBus.getDefault().register(this)

        mBackgroundThread = HandlerThread("MQTTManagerBackgroundThread", Process.THREAD_PRIORITY_BACKGROUND)
        mBackgroundThread.start()
        mBackgroundThreadHandler = Handler(mBackgroundThread.looper)
    }

    fun startService() {
        // The broker URL is read from ConfigManager on each call, so a changed URL takes effect on
        // the next startService.
        val brokerURL = ConfigManager.getInstance().mqttBrokerURL
        val clientId = generateClientId()
        // Built from the ANDROID_ID-based id. For id ABC this includes wo/gs/all, wo/gs/ABC/ and
        // four cmd topics whose last segment is reboot-device or restart-app, which MQTTReceive
        // maps to Action.Reboot and Action.Restart.
        val subscribeTopic = arrayOf(
                "\$CONNECTED/${clientId}",
                "${topicPrefix}all",
                "${topicPrefix}$clientId/",
                "cmd/queue/${clientId}/reboot-device",
                "cmd/queue/${clientId}/restart-app",
                "cmd/signage/${clientId}/reboot-device",
                "cmd/signage/${clientId}/restart-app",
        )
        // The id passed to connect comes from the adapter's own generateClientId, not the one used
        // in the topics. The will carries MQTTConnection.Disconnected.value on
        // dt/queue/<id>/connected, and every topic is subscribed at QoS 1 through the IntArray
        // filled with 1.
        PaperCupPhoneAdapter.connect(
                context,
                brokerURL,
                PaperCupPhoneAdapter.generateClientId(),
                true,
                true,
                30 * 60,
                15,
                null,
                PaperCupPhone.Launcher.Will(
                        "dt/queue/${clientId}/connected",
                        MQTTConnection.Disconnected.value,
                        1,
                        false,
                ),
                subscribeTopic,
                IntArray(subscribeTopic.size) { 1 }
        )
    }

    fun endService() {
        PaperCupPhoneAdapter.disconnect(context)
    }

    /**
     * indexOf compares with equals, so binding the same activity twice leaves a single entry, and
     * one doUnbind removes it.
     */
    fun doBind(context: Activity) {
        if (mBindingActivityList.indexOf(context) != -1) return
        mBindingActivityList.add(context)
    }

    fun doUnbind(context: Activity) {
        mBindingActivityList.remove(context)
    }

    fun subscribeTopic(topic: String, qos: Int) {
        PaperCupPhoneAdapter.subscribeTopic(topic, qos)
    }

    fun subscribeTopic(topic: Array<String>, qos: IntArray) {
        PaperCupPhoneAdapter.subscribeTopics(topic, qos)
    }

    fun unsubscribeTopic(topic: String) {
        PaperCupPhoneAdapter.unsubscribeTopic(topic)
    }

    fun unsubscribeTopic(topic: Array<String>) {
        PaperCupPhoneAdapter.unsubscribeTopics(topic)
    }

    /**
     * Publishes at QoS 1 with false as the last flag. Both time-interval replies go out through
     * here.
     */
    fun publishMessageToBroker(topic: String, message: String) {
        PaperCupPhoneAdapter.publishMessage(topic, message, 1, false)
    }

    /**
     * Only sends a request. The answer arrives as PaperCupPhone.Event.ConnectionStatus, which the
     * next handler re-posts as MQTTManager.Event.ConnectionStatus, so callers subscribe to that
     * instead of expecting a return value.
     */
    fun fetchConnectionStatus() {
        EventBus.getDefault().post(PaperCupPhone.Event.GetConnectionStatus)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: PaperCupPhone.Event.ConnectionStatus) {
        EventBus.getDefault().post(MQTTManager.Event.ConnectionStatus(message.isConnected))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: PaperCupPhone.Event.IncomingMessage) {
        // Null, empty or non-JSON payloads give json = null, which makes action null too. All of
        // these take the MQTTReceive path below, along with JSON that has no action field.
        val json = if (message.message.isNullOrEmpty()) null else try { JSONObject(message.message) } catch (e: JSONException) { null }
        val action = json?.optString("action", "")
        if (action.isNullOrEmpty()) {
            MQTTReceive(MQTTMessage(message.topic, message.message))
            return
        }
        if (json == null) return
        // The get calls inside the branches throw JSONException on missing or wrongly typed
        // fields. The outer catch logs it, and that message posts nothing further. An action
        // string not listed below matches no branch and is dropped.
        try {
            when (action) {
                MQTTIncomingAction.ChangeTime.value -> {
                    json.optString("time")?.let {
                        PlaybackManager.getInstance().setMarkUpTime(it)
                        PlaybackManager.getInstance().restartAllMediaObjects()
                    }
                }
                MQTTIncomingAction.ShowInfo.value -> {
                    EventBus.getDefault().post(UIEvent.ShowInfo())
                }
                MQTTIncomingAction.SyncFile.value -> {
                    EventBus.getDefault().post(UIEvent.SyncAllFiles())
                }
                MQTTIncomingAction.UpdateMenu.value -> {
                    EventBus.getDefault().post(UIEvent.UpdateMenu())
                }
                MQTTIncomingAction.UpdateApp.value -> {
                    EventBus.getDefault().post(UIEvent.UpdateApp())
                }
                MQTTIncomingAction.RestartApp.value -> {
                    PanelProcessManager.getInstance().restartApp()
                }
                MQTTIncomingAction.Reboot.value -> {
                    PanelProcessManager.getInstance().rebootDevice(RebootType.REMOTE)
                }
                MQTTIncomingAction.DisplayQueue.value -> {
                    val sequenceNumbers = ArrayList<String>()
                    // Each element is read as a string, so [12, 13] yields ["12", "13"]. A missing
                    // numbers array ends the branch through the outer catch.
                    val array = json.getJSONArray("numbers")
                    for (i in 0 until array.length()) {
                        sequenceNumbers.add(array.getString(i))
                    }
                    EventBus.getDefault().post(UIEvent.DisplayQueue(sequenceNumbers, json.optString("callNumber")))
                }
                MQTTIncomingAction.PrintFinish.value -> {
                    val token = json.optString("token")
                    val gson = Gson()
                    // When printMsg is absent, array is null and Gson is handed a null string,
                    // which it turns into null. PrintCallback then carries null messages rather
                    // than an empty list.
                    val array = json.optJSONArray("printMsg")
                    val stringArray: ArrayList<String>? = gson.fromJson<ArrayList<String>>(array?.toString(), object: TypeToken<List<String?>?>() {}.type)
                    EventBus.getDefault().post(MQTTManager.Event.PrintCallback(true, token, stringArray))
                }
                MQTTIncomingAction.PrintFailure.value -> {
                    val token = json.optString("token")
                    val gson = Gson()
                    val array = json.optJSONArray("printMsg")
                    val stringArray: ArrayList<String>? = gson.fromJson<ArrayList<String>>(array?.toString(), object: TypeToken<List<String?>?>() {}.type)
                    EventBus.getDefault().post(MQTTManager.Event.PrintCallback(false, token, stringArray))
                }
                MQTTIncomingAction.ServiceDisabled.value -> {
                    val status = HashMap<String, Int?>()
                    // service defaults to true, so a payload without it reports 1. Only an
                    // explicit false gives 0.
                    status["service"] = if (!json.optBoolean("service", true)) 0 else 1
                    EventBus.getDefault().post(MQTTManager.Event.SystemStatusHasChanged(status))
                }
                MQTTIncomingAction.BreakTimeEnabled.value -> {
                    val status = HashMap<String, Int?>()
                    // breakTime defaults to false, so a payload without it reports 0.
                    status["break"] = if (!json.optBoolean("breakTime", false)) 0 else 1
                    EventBus.getDefault().post(MQTTManager.Event.SystemStatusHasChanged(status))
                }
                MQTTIncomingAction.SufficientTableMode.value -> {
                    val status = HashMap<String, Int?>()
                    // Without force, the key is still put with a null value, so the posted map
                    // holds sufficient mapped to null rather than lacking the key.
                    if (json.has("force")) {
                        status["sufficient"] = if (!json.getBoolean("force")) 0 else 1
                    } else {
                        status["sufficient"] = null
                    }
                    EventBus.getDefault().post(MQTTManager.Event.SystemStatusHasChanged(status))
                }
                MQTTIncomingAction.QueuingQuotaExceed.value -> {
                    val status = HashMap<String, Int?>()
                    status["quota"] = if (!json.optBoolean("exceed", false)) 0 else 1
                    EventBus.getDefault().post(MQTTManager.Event.SystemStatusHasChanged(status))
                }
                MQTTIncomingAction.SufficientTableMode.value -> {
                    val status = HashMap<String, Int?>()
                    if (json.has("force")) {
                        status["sufficient"] = if (!json.getBoolean("force")) 0 else 1
                    } else {
                        status["sufficient"] = null
                    }
                    EventBus.getDefault().post(MQTTManager.Event.SystemStatusHasChanged(status))
                }
                MQTTIncomingAction.UpdateSystemStatus.value -> {
                    // All three fields are required through getInt. If any one is missing, nothing
                    // is posted. The quota key is never filled here, only by QueuingQuotaExceed.
                    val systemStatus = json.getJSONObject("systemStatus")
                    val status = HashMap<String, Int?>()
                    status["service"] = systemStatus.getInt("service")
                    status["break"] = systemStatus.getInt("break")
                    status["sufficient"] = systemStatus.getInt("sufficient")
                    EventBus.getDefault().post(MQTTManager.Event.SystemStatusHasChanged(status))
                }
                MQTTIncomingAction.SyncRule.value -> {
                    EventBus.getDefault().post(UIEvent.SyncRule)
                }
                MQTTIncomingAction.DownloadFile.value -> {
                    val stickerImagesurl = ArrayList<String>()
                    val array = json.getJSONArray("files")
                    for (i in 0 until array.length()) {
                        stickerImagesurl.add(array.getString(i))
                    }
                    EventBus.getDefault().post(UIEvent.DownloadStickerImage(stickerImagesurl))
                }
                MQTTIncomingAction.TimeIntervalRequest.value -> {
                    // The incoming key is timekey, and it is echoed back under timeKey in the
                    // reply.
                    val timeKey = json.getString("timekey")
                    val allViewTimeList: ArrayList<String> = PlaybackManager.getInstance().timeListFromAllViews
                    try {
                        val returnJson = JSONObject()
                        returnJson.put("timeList", JSONArray(allViewTimeList))
                        returnJson.put("ip", Utils.getLocalIpAddress())
                        returnJson.put("timeKey", timeKey)
                        returnJson.put("action", "commitPlayListTime")
                        // The reply goes to wo/gs/shopManage/ and carries the current time lists
                        // of all views and the local IP.
                        publishMessageToBroker("${topicPrefix}shopManage/", returnJson.toString())
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                MQTTIncomingAction.TimeIntervalChange.value -> {
                    val timeKey = json.getString("timekey")
                    val organization = json.getString("org")
                    val newTimeListString = json.getString("target")
                    // The change is applied before the list is read, so the reply reports the
                    // lists after the change.
                    PlaybackManager.getInstance().applyTimeIntervalChange(organization, newTimeListString)
                    val allViewTimeList: ArrayList<String> = PlaybackManager.getInstance().timeListFromAllViews
                    try {
                        val returnJson = JSONObject()
                        returnJson.put("timeList", JSONArray(allViewTimeList))
                        returnJson.put("ip", Utils.getLocalIpAddress())
                        returnJson.put("timeKey", timeKey)
                        returnJson.put("action", "timeIntervalUpdated")
                        publishMessageToBroker("${topicPrefix}shopManage/", returnJson.toString())
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: JSONException) {
            Logger.e(e, "Incoming invalid JSON: $json")
        }
    }

    /**
     * Posted to EventBus for app subscribers. In SystemStatusHasChanged, status names such as
     * service, break, sufficient and quota map to 0, 1 or null, and a single message may carry
     * only one of them.
     */
    sealed class Event {
        data class ConnectionStatus(val isConnected: Boolean): Event()
        data class PrintCallback(val isSucceeded: Boolean, val token: String, val printMessages: ArrayList<String>?)
        data class SystemStatusHasChanged(val status: HashMap<String, Int?>): Event()
    }

    companion object {
        /**
         * Must be assigned before startService, endService or any topic-based message, since
         * generateClientId and the adapter read it. Reading an unset lateinit throws.
         */
        lateinit var context: Context

        @JvmStatic
        val topicPrefix = "wo/gs/"

        @JvmStatic
        val shared: MQTTManager by lazy {
            MQTTManager()
        }
    }

    /// Queue V4
    sealed class QueueV4Event {
        /**
         * Posted by MQTTReceive. SystemStatusChanged and PrintingMessage carry the raw payload
         * string for subscribers to parse.
         */
        data class SystemStatusChanged(val message: String): QueueV4Event()
        data class UploadDeviceStatus(val androidId: String): QueueV4Event()
        data class ReceiveMessage(val topic: String, val actionId: String): QueueV4Event()
        data class PrintingMessage(val message: String): QueueV4Event()
    }

    /**
     * Values match the last segment of a topic, not a field of the payload.
     */
    private enum class Action(val value: String) {
        Reboot("reboot-device"),
        Restart("restart-app"),
        ReloadConfig("reload-config"),
        SystemStatusChanged("system-status"),
        PrintSuccessfully("show-print-finish"),
        PrintingFailed("show-print-failure"),
        ReSync("re-sync"),
        DeltaSync("delta-sync"),
        ShowInformation("show-info"),
        ChangeTime("change-time"),
    }

    private fun MQTTReceive(message: MQTTMessage) {
        try {
            val clientId = generateClientId()
            // Splits the topic into word segments and strips their leading slashes. For example,
            // cmd/queue/ABC/reboot-device yields [cmd, queue, ABC, reboot-device].
            val topic = "(/?[\\w-]+)".toRegex().findAll(message.topic).map { it.groupValues[1] }
                    .map { it.removePrefix("/") }
                    .toList()
            Logger.d("message payload: ${message.payload}")
            // A topic with a trailing slash, such as wo/gs/ABC/, leaves ABC as the last segment,
            // so it falls through to else.
            val action = topic.last()
            when (action) {
                Action.Reboot.value -> {
                    PanelProcessManager.getInstance().rebootDevice(RebootType.REMOTE)
                }
                Action.Restart.value -> {
                    PanelProcessManager.getInstance().restartApp()
                }
                // A config reload is done by restarting the app, exactly as Restart does.
                Action.ReloadConfig.value -> {
                    PanelProcessManager.getInstance().restartApp()
                }
                Action.SystemStatusChanged.value -> {
                    EventBus.getDefault().post(QueueV4Event.SystemStatusChanged(message.payload))
                }
                Action.PrintSuccessfully.value, Action.PrintingFailed.value -> {
                    EventBus.getDefault().post(QueueV4Event.PrintingMessage(message.payload))
                }
                Action.ReSync.value -> {
                    EventBus.getDefault().post(UIEvent.SyncAllFiles())
                }
                Action.DeltaSync.value -> {
                    EventBus.getDefault().post(UIEvent.UpdateMenu())
                }
                Action.ShowInformation.value -> {
                    EventBus.getDefault().post(UIEvent.ShowInfo())
                }
                Action.ChangeTime.value -> {
                    // A payload that is not JSON, or has no time field, throws here and is caught
                    // by the outer catch.
                    JSONObject(message.payload).getString("time")?.let {
                        PlaybackManager.getInstance().setMarkUpTime(it)
                        PlaybackManager.getInstance().restartAllMediaObjects()
                    }
                }
                else -> {
                    // $ is not matched by \w, so $CONNECTED/ABC splits into [CONNECTED, ABC]. Its
                    // last segment is the id, so it lands here, where the full topic is compared.
                    if (message.topic == "\$CONNECTED/${clientId}") {
                        EventBus.getDefault().post(QueueV4Event.UploadDeviceStatus(clientId))
                    }
                }
            }
            // This runs after the action, so a payload without actionId still performs the action
            // but sends no acknowledgement, and the exception is only logged. For
            // cmd/queue/ABC/reboot-device, the acknowledgement topic is dt/queue/ABC/received.
            val actionId = JSONObject(message.payload).getString("actionId")
            Logger.d("action.id ::  $actionId")
            EventBus.getDefault().post(QueueV4Event.ReceiveMessage("dt/${topic[1]}/$clientId/received", actionId))
        } catch (e: Exception) {
            // Every exception is caught, so a malformed message ends with this log line instead of
            // leaving the handler.
            Logger.e(e, "payload@${message.payload}")
        }
    }

    private fun generateClientId(): String {
        // Upper-cases ANDROID_ID with the default locale and keeps at most
        // MQTTService.MAX_MQTT_CLIENTID_LENGTH leading characters. It is recomputed on each call,
        // so the topics built in startService and compared in MQTTReceive agree as long as
        // ANDROID_ID is unchanged.
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).uppercase(Locale.getDefault())
        return if (deviceId.length > MQTTService.MAX_MQTT_CLIENTID_LENGTH) deviceId.substring(startIndex = 0, endIndex = MQTTService.MAX_MQTT_CLIENTID_LENGTH) else deviceId
    }
}
