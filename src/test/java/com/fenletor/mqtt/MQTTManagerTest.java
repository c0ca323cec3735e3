/*
 * Starts a mosquitto process on a free local port, stores its URL and a fixed ANDROID_ID where the
 * app reads them, and connects a second paho client that records every message the app publishes
 * on status and reply topics. An EventBus subscriber records every posted event. await polls both
 * recordings while idling the main looper, and the checks compare event objects by equality or
 * exact topic=payload strings. Each test publishes commands as the second client and waits for the
 * resulting events or publications. tearDown stops the service, the watcher and the broker, so
 * each test gets a fresh broker.
 */
package com.fenletor.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.fenletor.common.Debug;
import com.fenletor.data.UIEvent;
import com.fenletor.layout.queue_v4.client.ClientInteractor;
import com.fenletor.layout.queue_v4.core.battery.BatteryChangeReceiver;
import com.fenletor.layout.queue_v4.core.battery.BatteryStatus;
import com.fenletor.media.playback.PlaybackManager;
import com.fenletor.signage.core.PanelBuilder;
import com.ralvato.papercupphone.PaperCupPhoneAdapter;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * MQTTManager and PanelBuilder's MQTT handlers against Debian's mosquitto, started here on a free
 * port: connection and device status, each action and command topic, acknowledgements.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MQTTManagerTest {
    /**
     * Stored as ANDROID_ID in lower case, while every expected topic uses this upper-case form.
     */
    private static final String ID = "51A9E0C0FFEE0001";
    /**
     * Written from EventBus posting threads and read by await, so every access locks the list.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Filled from paho's callback thread, so it is locked for the same reason.
     */
    private final List<String> published = new ArrayList<>();
    private Process broker;
    private MqttClient plain;
    private PanelBuilder builder;

    @Subscribe
    public void onEvent(Object event) {
        synchronized (events) {
            events.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket closes again before mosquitto binds
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        // Tries to connect every 50 ms, each attempt with a 200 ms timeout, until the broker
        // accepts; after 10 seconds the last failure is rethrown.
        long end = System.currentTimeMillis() + 10000;
        for (boolean up = false; !up; ) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                up = true;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
        android.app.Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ID.toLowerCase());
        // commit writes the broker URL synchronously, so it is stored before the manager starts
        // below.
        app.getSharedPreferences("GoSignage", 0).edit().putString("mqttBrokerUrl", "tcp://127.0.0.1:" + port).commit();
        plain = new MqttClient("tcp://127.0.0.1:" + port, "watcher", new MemoryPersistence());
        plain.connect(new MqttConnectOptions());
        // The callback is in place before subscribing, so no message arriving on these
        // subscriptions goes unrecorded.
        plain.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
            public void connectionLost(Throwable cause) {}
            public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
                synchronized (published) {
                    published.add(topic + "=" + new String(message.getPayload(), StandardCharsets.UTF_8));
                }
            }
            public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) {}
        });
        // dt/# covers every device status topic; the other two are the topics the app replies on.
        // Each uses QoS 1.
        plain.subscribe(new String[]{"dt/#", "wo/gs/shopManage/", "wo/gs/queueDisplayStartUp/"}, new int[]{1, 1, 1});

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        builder = new PanelBuilder(activity);
        // Registered before the service starts, so the first ConnectionStatus event is not missed.
        EventBus.getDefault().register(this);
        com.fenletor.signage.core.ConfigManager.newInstance(app);
        MQTTManager.Companion.setContext(app);
        MQTTManager.getShared().startService();
        // has compares with equals, so the event classes must compare by value for these checks to
        // match.
        await("connected", () -> has(new MQTTManager.Event.ConnectionStatus(true)));
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        builder.destroy();
        MQTTManager.getShared().endService();
        // Unsubscribes every topic the adapter still lists, so the next test's manager starts
        // without them.
        PaperCupPhoneAdapter.unsubscribeTopics(PaperCupPhoneAdapter.getSubscriptions().keySet().toArray(new String[0]));
        // Disconnects with no quiesce time and a 1 second timeout.
        if (plain.isConnected()) plain.disconnectForcibly(0, 1000);
        broker.destroy();
        // Waits up to 5 seconds for the broker process to exit.
        broker.waitFor(5, TimeUnit.SECONDS);
    }

    private void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling before each check runs the main-thread work posted by broadcasts and
            // callbacks. On timeout, the error lists both recordings.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + "; events " + events + "; published " + published);
    }

    private boolean has(Object event) {
        synchronized (events) {
            return events.contains(event);
        }
    }

    /**
     * Matches the exact "topic=payload" form the watcher's callback records.
     */
    private boolean sent(String topicAndPayload) {
        synchronized (published) {
            return published.contains(topicAndPayload);
        }
    }

    private boolean sentMatching(String prefix, String contains) {
        synchronized (published) {
            for (String p : published) if (p.startsWith(prefix) && p.contains(contains)) return true;
            return false;
        }
    }

    private boolean hasEventOf(Class<?> type) {
        synchronized (events) {
            for (Object e : events) if (type.isInstance(e)) return true;
            return false;
        }
    }

    private void publish(String topic, String payload) throws Exception {
        plain.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    private static HashMap<String, Integer> status(Object... pairs) {
        HashMap<String, Integer> map = new HashMap<>();
        // Keys and values alternate, so status("service", 0) gives {service=0}; a null value is
        // allowed through the cast.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], (Integer) pairs[i + 1]);
        return map;
    }

    @Test
    public void announcesItselfOnConnectedAndSendsBatteryAndLeavesItsWill() throws Exception {
        // The $CONNECTED message for this ID should make the app publish connected=2 on the queue
        // and signage topics and mode=1.
        publish("$CONNECTED/" + ID, "");
        await("device status", () -> sent("dt/queue/" + ID + "/connected=2")
                && sent("dt/signage/" + ID + "/connected=2") && sent("dt/queue/" + ID + "/mode=1"));

        // BatteryChangeReceiver (PanelActivity's listener does this) -> PanelBuilder publishes.
        new BatteryChangeReceiver(RuntimeEnvironment.getApplication(),
                s -> builder.uploadBatteryStatus(builder.generateClientId()));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Level 57 and the charging status should appear as battery=57 on the queue topic and
        // charging=1 on the signage topic.
        await("battery", () -> sent("dt/queue/" + ID + "/battery=57") && sent("dt/signage/" + ID + "/charging=1"));
        assertTrue(BatteryChangeReceiver.batteryStatus.getState() == BatteryStatus.State.Charging);

        // Another client takes the id over: the broker drops the app's connection and sends its will.
        MqttClient thief = new MqttClient(plain.getServerURI(), ID, new MemoryPersistence());
        thief.connect(new MqttConnectOptions());
        await("last will", () -> sent("dt/queue/" + ID + "/connected=0"));
        thief.disconnect();
    }

    @Test
    public void eachActionDoesItsWorkAndNonJsonIsIgnored() throws Exception {
        boolean info = Debug.isShowLayoutInfo();
        // The non-JSON payload goes first on the same topic, so the later showInfo shows that
        // handling continues past it.
        publish("wo/gs/all", "not json");
        publish("wo/gs/all", "{\"action\":\"showInfo\"}");
        // showInfo toggles the flag, so the check compares against the value read before.
        await("showInfo", () -> Debug.isShowLayoutInfo() != info);

        String[][] cases = {
                {"{\"action\":\"changeTime\",\"time\":\"08:30\"}", null},
                {"{\"action\":\"syncFile\"}", "SyncAllFiles"},
                {"{\"action\":\"updateMenu\"}", "UpdateMenu"},
                {"{\"action\":\"updateApp\"}", "UpdateApp"},
                {"{\"action\":\"downloadFile\",\"files\":[\"a.png\"]}", "DownloadStickerImage"},
        };
        // Each payload goes to the device's own topic, which ends with a slash.
        for (String[] c : cases) publish("wo/gs/" + ID + "/", c[0]);
        await("changeTime", () -> "08:30".equals(PlaybackManager.getInstance().getMarkUpTime()));
        await("sync events", () -> hasEventOf(UIEvent.SyncAllFiles.class) && hasEventOf(UIEvent.UpdateMenu.class)
                && hasEventOf(UIEvent.UpdateApp.class)
                && has(new UIEvent.DownloadStickerImage(new ArrayList<>(Arrays.asList("a.png")))));

        // The topic is subscribed at runtime, then the test pauses so the broker registers it;
        // messages published before that would not reach the app.
        MQTTManager.getShared().subscribeTopic("wo/gq/client", 1);
        Thread.sleep(300);
        publish("wo/gq/client", "{\"action\":\"displayQueue\",\"numbers\":[\"001\",\"002\"],\"callNumber\":\"002\"}");
        publish("wo/gq/client", "{\"action\":\"printFinish\",\"token\":\"A1\",\"printMsg\":[\"done\"]}");
        publish("wo/gq/client", "{\"action\":\"printFailure\",\"token\":\"A2\"}");
        publish("wo/gq/client", "{\"action\":\"serviceDisabled\",\"service\":false}");
        publish("wo/gq/client", "{\"action\":\"breakTimeEnabled\",\"breakTime\":true}");
        publish("wo/gq/client", "{\"action\":\"sufficientTableMode\"}");
        publish("wo/gq/client", "{\"action\":\"queuingQuotaExceed\",\"exceed\":true}");
        publish("wo/gq/client", "{\"action\":\"updateSystemStatus\",\"systemStatus\":{\"service\":1,\"break\":0,\"sufficient\":1}}");
        // Expected mappings: serviceDisabled with false gives {service=0}, breakTimeEnabled gives
        // {break=1}, sufficientTableMode gives {sufficient=null}, queuingQuotaExceed gives
        // {quota=1}, and updateSystemStatus passes its map through. printFailure carries no
        // message list, so its callback holds null.
        await("queue events", () ->
                has(new UIEvent.DisplayQueue(new ArrayList<>(Arrays.asList("001", "002")), "002"))
                        && has(new MQTTManager.Event.PrintCallback(true, "A1", new ArrayList<>(Arrays.asList("done"))))
                        && has(new MQTTManager.Event.PrintCallback(false, "A2", null))
                        && has(new MQTTManager.Event.SystemStatusHasChanged(status("service", 0)))
                        && has(new MQTTManager.Event.SystemStatusHasChanged(status("break", 1)))
                        && has(new MQTTManager.Event.SystemStatusHasChanged(status("sufficient", null)))
                        && has(new MQTTManager.Event.SystemStatusHasChanged(status("quota", 1)))
                        && has(new MQTTManager.Event.SystemStatusHasChanged(status("service", 1, "break", 0, "sufficient", 1))));

        publish("wo/gs/all", "{\"action\":\"syncRule\"}");
        publish("wo/gs/all", "{\"action\":\"timeIntervalRequest\",\"timekey\":\"k1\"}");
        publish("wo/gs/all", "{\"action\":\"timeIntervalChange\",\"timekey\":\"k2\",\"org\":\"x\",\"target\":\"y\"}");
        // syncRule should publish an empty message on queueDisplayStartUp, and the two
        // time-interval actions should reply on shopManage with their timeKey.
        await("replies", () -> sent("wo/gs/queueDisplayStartUp/=")
                && sentMatching("wo/gs/shopManage/", "\"timeKey\":\"k1\"") && sentMatching("wo/gs/shopManage/", "timeIntervalUpdated"));
        synchronized (published) {
            for (String p : published) {
                if (!p.startsWith("wo/gs/shopManage/") || !p.contains("timeKey")) continue;
                // The payload is everything after the first '=', as the callback recorded it.
                JSONObject reply = new JSONObject(p.substring(p.indexOf('=') + 1));
                assertTrue(reply.has("timeList"));
                // k1 came from timeIntervalRequest and must be answered with commitPlayListTime;
                // k2 came from timeIntervalChange and must be answered with timeIntervalUpdated.
                // Each reply carries a timeList.
                assertEquals(reply.getString("timeKey").equals("k1") ? "commitPlayListTime" : "timeIntervalUpdated",
                        reply.getString("action"));
            }
        }
    }

    @Test
    public void commandTopicsAreRoutedAndAcknowledged() throws Exception {
        String[] v4 = {"dt/queue/" + ID + "/system-status", "cmd/queue/" + ID + "/show-print-finish",
                "cmd/queue/" + ID + "/show-print-failure", "cmd/signage/" + ID + "/re-sync",
                "cmd/signage/" + ID + "/delta-sync", "cmd/signage/" + ID + "/show-info",
                "cmd/signage/" + ID + "/change-time", "cmd/queue/" + ID + "/reload-config"};
        // All eight topics are subscribed in one call, with one QoS per topic.
        MQTTManager.getShared().subscribeTopic(v4, new int[]{1, 1, 1, 1, 1, 1, 1, 1});
        Thread.sleep(300);
        boolean info = Debug.isShowLayoutInfo();
        publish(v4[0], "{\"actionId\":\"s1\",\"queue\":\"open\"}");
        publish(v4[1], "{\"actionId\":\"p1\"}");
        publish(v4[2], "{\"actionId\":\"p2\"}");
        publish(v4[3], "{\"actionId\":\"r1\"}");
        publish(v4[4], "{\"actionId\":\"r2\"}");
        // show-info toggles the flag even with an empty payload.
        publish(v4[5], "");
        publish(v4[6], "{\"actionId\":\"t1\",\"time\":\"21:15\"}");
        // The status and print topics hand their raw payloads to ClientInteractor events; the two
        // sync topics are expected to produce SyncAllFiles and UpdateMenu.
        await("command work", () -> has(new ClientInteractor.MQTTEvent.StatusChange("{\"actionId\":\"s1\",\"queue\":\"open\"}"))
                && has(new ClientInteractor.MQTTEvent.PrintingResult("{\"actionId\":\"p1\"}"))
                && has(new ClientInteractor.MQTTEvent.PrintingResult("{\"actionId\":\"p2\"}"))
                && hasEventOf(UIEvent.SyncAllFiles.class) && hasEventOf(UIEvent.UpdateMenu.class)
                && Debug.isShowLayoutInfo() != info && "21:15".equals(PlaybackManager.getInstance().getMarkUpTime()));
        // Each actionId comes back as received on the dt topic of its command's family: queue for
        // the print results, signage for re-sync and change-time.
        await("acks", () -> sent("dt/queue/" + ID + "/received=p1") && sent("dt/queue/" + ID + "/received=p2")
                && sent("dt/signage/" + ID + "/received=r1") && sent("dt/signage/" + ID + "/received=t1"));
    }
}
