/*
 * Drives PaperCupPhoneAdapter against a mosquitto process on a free local port and checks what it
 * posts to the default EventBus: incoming messages, connection status and replies to status
 * requests. setUp picks the port, starts the broker and registers this test as a subscriber, and
 * tearDown undoes these steps in reverse. Because the adapter is used through static calls, every
 * topic a test subscribes is recorded in topicsUsed so tearDown can remove it and none carries
 * into the next test. Every wait goes through await, which drains the main looper between checks.
 */
package com.ralvato.papercupphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * PaperCupPhoneAdapter against a real broker: Debian's mosquitto, started here on a free port of
 * 127.0.0.1 and stopped after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PaperCupPhoneAdapterTest {
    /**
     * Filled from whichever thread posts, so every read and write locks the list; readers work on
     * copies from snapshot.
     */
    private final List<Object> events = new ArrayList<>();
    private final List<String> topicsUsed = new ArrayList<>();
    /**
     * Set back to null once stopped, so the second stopBroker call in tearDown after a test
     * already stopped it does nothing.
     */
    private Process broker;
    private int port;
    private Context context;
    /**
     * Kept so tearDown can drop it; null in tests that never open one.
     */
    private MqttClient plain;

    /**
     * POSTING runs the handler on the posting thread, so a reply posted synchronously is in the
     * list as soon as post returns.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(PaperCupPhone.Event event) {
        synchronized (events) {
            events.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS choose a free port; the socket is closed at once so mosquitto can
        // bind the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        startBroker();
        // Registered after the broker is up, so no events arrive before the test body starts.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // Unregistered first: the adapter calls below may still post, and nothing records them any
        // more.
        EventBus.getDefault().unregister(this);
        PaperCupPhoneAdapter.disconnect(context);
        PaperCupPhoneAdapter.unsubscribeTopics(topicsUsed.toArray(new String[0]));
        // Zero quiesce time and a one-second wait, so a stuck client cannot hold up teardown.
        if (plain != null && plain.isConnected()) plain.disconnectForcibly(0, 1000);
        stopBroker();
    }

    private void startBroker() throws Exception {
        // Output goes to /dev/null so an unread pipe can never fill and stall the broker.
        broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(new java.io.File("/dev/null")).start();
        // Polls for up to ten seconds. Each attempt has a 200 ms connect timeout and is followed
        // by a 50 ms pause, and the first accepted connection counts as ready.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("mosquitto did not start on port " + port);
    }

    private void stopBroker() throws Exception {
        if (broker != null) {
            // Waiting for exit lets the port be free before startBroker reuses it in the reconnect
            // tests.
            broker.destroy();
            broker.waitFor(5, TimeUnit.SECONDS);
            broker = null;
        }
    }

    private String url() {
        return "tcp://127.0.0.1:" + port;
    }

    private void connectAdapter(String... topics) {
        // One QoS entry per topic, all set to 1.
        int[] qos = new int[topics.length];
        java.util.Arrays.fill(qos, 1);
        for (String t : topics) topicsUsed.add(t);
        // The port in the client id gives each run its own id.
        PaperCupPhoneAdapter.connect(context, url(), "cup-" + port, true, true, 1800, 15, null,
                new PaperCupPhone.Launcher.Will("dt/cup/connected", "0", 1, false), topics, qos);
    }

    private MqttClient plainClient() throws Exception {
        // MemoryPersistence keeps QoS 1 state in memory only. Default options are used otherwise.
        MqttClient client = new MqttClient(url(), "plain-" + port, new MemoryPersistence());
        client.connect(new MqttConnectOptions());
        plain = client;
        return client;
    }

    /** Runs the main looper (where the adapter posts) until the condition holds. */
    private void await(String what, long timeoutMs, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + "; events: " + snapshot());
    }

    private List<Object> snapshot() {
        synchronized (events) {
            // A copy, so callers can iterate without holding the lock while onEvent appends.
            return new ArrayList<>(events);
        }
    }

    private boolean has(Object event) {
        // Depends on value equality of the event classes, since every check builds a fresh
        // instance.
        return snapshot().contains(event);
    }

    private Object lastStatus() {
        Object last = null;
        // The latest ConnectionStatus in arrival order, or null if none arrived; tests compare
        // against it because status flips over time.
        for (Object e : snapshot()) if (e instanceof PaperCupPhone.Event.ConnectionStatus) last = e;
        return last;
    }

    private void clearEvents() {
        synchronized (events) {
            events.clear();
        }
    }

    private void publishPlain(String topic, String payload) throws Exception {
        // QoS 1 and not retained, so nothing published here is replayed to a later subscriber.
        plain.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    @Test
    public void messagesFlowBothWaysOnTopicsSubscribedBeforeAndAfterConnect() throws Exception {
        // Subscribed while not connected: kept and applied on connect.
        topicsUsed.add("cup/early");
        // Subscribed before any connect, so the subscription must be applied once the connection
        // comes up.
        PaperCupPhoneAdapter.subscribeTopic("cup/early", 1);
        connectAdapter("cup/start");
        await("connected", 10000, () -> has(new PaperCupPhone.Event.ConnectionStatus(true)));
        topicsUsed.add("cup/late");
        PaperCupPhoneAdapter.subscribeTopics(new String[]{"cup/late"}, new int[]{1});

        MqttClient client = plainClient();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        client.subscribe("cup/out", 1, (topic, message) ->
                received.add(topic + "=" + new String(message.getPayload(), StandardCharsets.UTF_8)));

        Thread.sleep(200); // let the late SUBACK arrive
        publishPlain("cup/start", "{\"action\":\"showInfo\"}");
        publishPlain("cup/early", "early");
        // An empty payload must still arrive, as an event with an empty string.
        publishPlain("cup/late", "");
        // Checked at the end: no event may name this topic.
        publishPlain("cup/other", "not subscribed");
        await("three messages", 5000, () ->
                has(new PaperCupPhone.Event.IncomingMessage("cup/start", "{\"action\":\"showInfo\"}"))
                        && has(new PaperCupPhone.Event.IncomingMessage("cup/early", "early"))
                        && has(new PaperCupPhone.Event.IncomingMessage("cup/late", "")));

        // The non-ASCII character checks that UTF-8 survives the round trip.
        PaperCupPhoneAdapter.publishMessage("cup/out", "ÿ from the cup", 1, false);
        assertEquals("cup/out=ÿ from the cup", received.poll(5, TimeUnit.SECONDS));

        PaperCupPhoneAdapter.unsubscribeTopic("cup/early");
        // Gives the unsubscribe time to reach the broker before the next publish.
        Thread.sleep(300);
        publishPlain("cup/early", "after unsubscribe");
        // A marker: once it arrives, the earlier publish has had its chance to show up.
        publishPlain("cup/start", "still subscribed");
        await("message after unsubscribe", 5000, () ->
                has(new PaperCupPhone.Event.IncomingMessage("cup/start", "still subscribed")));
        for (Object e : snapshot()) {
            if (e instanceof PaperCupPhone.Event.IncomingMessage) {
                String topic = ((PaperCupPhone.Event.IncomingMessage) e).getTopic();
                assertFalse("not subscribed: " + e, topic.equals("cup/other"));
                assertFalse("unsubscribed: " + e,
                        e.equals(new PaperCupPhone.Event.IncomingMessage("cup/early", "after unsubscribe")));
            }
        }
    }

    @Test
    public void connectionStatusFollowsTheBrokerAndSubscriptionsSurviveReconnect() throws Exception {
        connectAdapter("cup/kept");
        await("connected", 10000, () -> new PaperCupPhone.Event.ConnectionStatus(true).equals(lastStatus()));
        assertTrue(PaperCupPhoneAdapter.isConnected());

        // Answered on request, on the asker's thread.
        clearEvents();
        // No await here, because the reply must already be recorded when post returns.
        EventBus.getDefault().post(PaperCupPhone.Event.GetConnectionStatus.INSTANCE);
        assertEquals(new PaperCupPhone.Event.ConnectionStatus(true), lastStatus());

        stopBroker();
        await("disconnected", 10000, () -> new PaperCupPhone.Event.ConnectionStatus(false).equals(lastStatus()));
        assertFalse(PaperCupPhoneAdapter.isConnected());
        clearEvents();
        EventBus.getDefault().post(PaperCupPhone.Event.GetConnectionStatus.INSTANCE);
        assertEquals(new PaperCupPhone.Event.ConnectionStatus(false), lastStatus());

        startBroker();
        // Allowed twice the first connect's time, since reconnect waits on the adapter's own retry
        // timing.
        await("reconnected", 20000, () -> new PaperCupPhone.Event.ConnectionStatus(true).equals(lastStatus()));

        // Opened only now, after the restart, so this client talks to the new broker.
        plainClient();
        publishPlain("cup/kept", "after reconnect");
        await("message on the kept subscription", 5000, () ->
                has(new PaperCupPhone.Event.IncomingMessage("cup/kept", "after reconnect")));

        // disconnect: status false, no reconnect.
        clearEvents();
        PaperCupPhoneAdapter.disconnect(context);
        await("disconnected by the app", 5000, () -> new PaperCupPhone.Event.ConnectionStatus(false).equals(lastStatus()));
        // Waits and drains the looper so any automatic reconnect would show up as a true status.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(has(new PaperCupPhone.Event.ConnectionStatus(true)));
    }

    @Test
    public void acceptsCallsWithoutConnectionAndRetriesAFailedFirstConnect() throws Exception {
        // setUp started a broker; stopping it makes every call below run with nothing to connect
        // to.
        stopBroker();
        PaperCupPhoneAdapter.disconnect(context);
        topicsUsed.add("cup/x");
        PaperCupPhoneAdapter.subscribeTopic("cup/x", 1);
        // Must return without throwing while disconnected.
        PaperCupPhoneAdapter.publishMessage("cup/x", "dropped", 1, false);
        // Removing a topic that was never subscribed must be accepted too.
        PaperCupPhoneAdapter.unsubscribeTopics(new String[]{"cup/none"});
        EventBus.getDefault().post(PaperCupPhone.Event.GetConnectionStatus.INSTANCE);
        // Even before any connect, a status request gets a false reply.
        assertEquals(new PaperCupPhone.Event.ConnectionStatus(false), lastStatus());

        // No broker yet: the first connect fails and is retried.
        connectAdapter("cup/first");
        // After 1.5 s without a broker, no connected status may have been posted.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(has(new PaperCupPhone.Event.ConnectionStatus(true)));
        startBroker();
        await("connected after the broker came up", 20000,
                () -> new PaperCupPhone.Event.ConnectionStatus(true).equals(lastStatus()));

        plainClient();
        // cup/x was subscribed before the adapter ever connected.
        publishPlain("cup/x", "x");
        await("message on a topic subscribed while not connected", 5000,
                () -> has(new PaperCupPhone.Event.IncomingMessage("cup/x", "x")));

        String id = PaperCupPhoneAdapter.generateClientId();
        assertFalse(id.isEmpty());
        // MQTT 3.1.1 servers must accept client ids of 1 to 23 characters.
        assertTrue(id.length() <= 23);
    }
}
