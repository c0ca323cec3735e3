/*
 * Builds the old kiosk through PanelBuilder with SharedPreferences that select default layout 19
 * and a local queue URL. The local HttpServer serves the CONFIG and CUSTOM JSON, numbered tickets
 * and image bytes under /conf-images/. The `await` loop serves pending downloads through TestCms,
 * idles the main looper and polls a view condition. After that the test presses keypad ids and
 * posts MQTTManager events to the default EventBus. The first test follows party-size input,
 * ticket, print result and status overlays. The second builds the kiosk with nothing listening on
 * the port, then starts the server on that same port and advances the clock 30 s.
 */
package com.fenletor.layout.queueclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenletor.common.R;
import com.fenletor.mqtt.MQTTManager;
import com.fenletor.signage.TestCms;
import com.fenletor.signage.core.ConfigManager;
import com.fenletor.signage.core.PanelBuilder;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The old kiosk as PanelBuilder builds it for layout 19 (no config.xml, the default layout), against
 * a queue server of this test: start-up with logos, party size, ticket, print result and status
 * overlays from the MQTT events, and the error screen with its 30 s retry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QueueKioskTest {
    /**
     * maxrequest "12" with message "At most 12" drives the refusal toast; the single queue type A
     * has min 1 and max -1.
     */
    private static final String CONFIG = "{\"version\":\"3.2.0\",\"shopaddress\":\"a\",\"shopaddressEN\":\"a\","
            + "\"shopcode\":\"S01\",\"serverip\":\"x\",\"serverPort\":1,\"maxrequest\":\"12\",\"maxrequestmsg\":\"At most 12\","
            + "\"paxwarning\":\"8\",\"paxwarningmsg\":\"m\",\"paxwarningmsgEN\":\"m\",\"queueInterruptable\":false,"
            + "\"queuetype\":[{\"prefix\":\"A\",\"min\":1,\"max\":-1}]}";
    /**
     * One text block shared by several customization fields.
     */
    private static final String B = "{\"textZh\":\"中\",\"textEn\":\"En\",\"sizeZh\":30,\"sizeEn\":20,\"font\":\"#111111\"}";
    /**
     * Left open on purpose: each overlay appends its texts and the closing brace. For example,
     * breakTime ends up with textEn "Break", which the overlay assert reads.
     */
    private static final String O = "{\"sizeZh\":30,\"sizeEn\":20,\"background\":\"#333333\",\"font\":\"#444444\",";
    /**
     * Customization JSON; the overlay texts "Walk in", "Closed" and "Break" are what the status
     * asserts compare.
     */
    private static final String CUSTOM = "{\"menu_item_called\":{\"background\":\"#000001\",\"font\":\"#000002\"},"
            + "\"buttons_default\":{\"background\":\"#000003\",\"font\":\"#000004\"},"
            + "\"button_selected\":{\"background\":\"#000005\",\"font\":\"#000006\"},"
            + "\"numOfPplField\":{\"top\":\"#000007\",\"bottom\":\"#000008\",\"font\":\"#000009\"},"
            + "\"numberButton\":{\"top\":\"#00000A\",\"bottom\":\"#00000B\",\"font\":\"#00000C\"},"
            + "\"background\":\"#ABCDEF\",\"subBackground\":\"#FEDCBA\",\"font\":\"#123456\","
            + "\"queue_group\":[{\"background\":\"#A00000\",\"font\":\"#0A0000\"}],"
            + "\"yourNumberField\":" + B + ",\"termsField\":" + B + ",\"instructions\":" + B + ",\"telInstructions\":" + B
            + ",\"quotaExceed\":" + B + ",\"waitingNumberField\":{\"font\":\"#222222\",\"size\":64},"
            + "\"sufficientMode\":" + O + "\"textZh\":\"滿\",\"textEn\":\"Walk in\"},"
            + "\"serviceDisabled\":" + O + "\"textZh\":\"停\",\"textEn\":\"Closed\"},"
            + "\"breakTime\":" + O + "\"textZh\":\"休\",\"textEn\":\"Break\"}}";

    /**
     * Stays null in the unreachable-server test until startServer runs, hence the null check in
     * tearDown.
     */
    private HttpServer server;
    /**
     * Incremented per ticket request, so the first ticket is A001 through the %03d format.
     */
    private int tickets;
    /**
     * Handed to TestCms.serveDownloads on each polling round.
     */
    private final Set<Long> downloads = new HashSet<>();
    private PanelBuilder builder;
    private View root;

    /**
     * Port 0 picks a free port; the retry test passes the port the kiosk was already pointed at.
     */
    private void startServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if (path.equals("/goqueue.json")) body = CONFIG.getBytes(StandardCharsets.UTF_8);
            else if (path.equals("/goqueue_customization.json")) body = CUSTOM.getBytes(StandardCharsets.UTF_8);
            else if (path.equals("/api/v3/requestTicket")) {
                // The \A delimiter makes the whole form body a single token.
                String form = new java.util.Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                // Pulls the ppl value out of the form, e.g. "shopCode=S01&ppl=4&tel=" gives "4".
                // Without a match replaceAll returns the form unchanged.
                String ppl = form.replaceAll(".*ppl=(\\d+).*", "$1");
                // With ppl 4 and the first ticket this answers group A and fullTicketNo "A001".
                body = String.format("{\"response\":\"success\",\"ticketData\":{\"pax\":\"%s\",\"group\":\"A\","
                        + "\"fullTicketNo\":\"A%03d\"}}", ppl, ++tickets).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/conf-images/")) body = ("png of " + path).getBytes(StandardCharsets.UTF_8);
            else body = "{}".getBytes(StandardCharsets.UTF_8);
            // Every path answers 200; unknown paths get "{}".
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        // destroy() releases what PanelBuilder built, after the server is stopped.
        if (builder != null) builder.destroy();
    }

    /** Builds layout 19 the way PanelActivity does, with the kiosk pointed at port. */
    private void buildKiosk(int port) {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so ConfigManager and PanelBuilder read layout 19, the
        // default layout flag and the local URL.
        app.getSharedPreferences("GoSignage", 0).edit().putBoolean("useDefaultLayout", true)
                .putString("selectedLayout", "19").putBoolean("useLocalQueueUrl", true)
                .putString("localQueueUrl", "http://127.0.0.1:" + port).commit();
        ConfigManager.newInstance(app);
        MQTTManager.Companion.setContext(app);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Offline, PanelBuilder plays the cached layout at once instead of syncing first.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        builder = new PanelBuilder(activity);
        builder.build();
        // Once build() has run offline, a connected Wi-Fi network is reported for the rest of the
        // test.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // Views are looked up under this layout by view() and text().
        root = activity.findViewById(R.id.image1Layout);
    }

    private void await(String what, BooleanSupplier condition) throws Exception {
        // Each round serves downloads, idles the looper and checks the condition, then sleeps 20
        // ms. It throws an AssertionError naming `what` after 30 s.
        long end = System.currentTimeMillis() + 30000; // the kiosk's web tasks run one after another (AsyncTask)
        while (System.currentTimeMillis() < end) {
            TestCms.serveDownloads(downloads);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private View view(int id) {
        return root.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Clicks the ids in order, then idles once so their effects show together.
     */
    private void press(int... ids) {
        for (int id : ids) view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The socket is closed on return, so nothing listens on the port until startServer(port)
     * claims it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Idling after the post lets main-thread subscribers update the views before the asserts read
     * them.
     */
    private static void post(Object event) {
        EventBus.getDefault().post(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A status change with a single key, e.g. {"break": 1}.
     */
    private static HashMap<String, Integer> status(String key, int value) {
        HashMap<String, Integer> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void ticketIsRequestedShownAndItsPrintResultAndServerStatusFollowFromMqtt() throws Exception {
        startServer(0);
        buildKiosk(server.getAddress().getPort());
        // The kiosk is up once waitingNumberField exists; the error layout must then be hidden.
        await("kiosk", () -> view(R.id.waitingNumberField) != null);
        // The main logo ended up stored as a file at QueueClient.IMAGE_LOGO_MAIN_DIR.
        assertTrue(new File(QueueClient.IMAGE_LOGO_MAIN_DIR).isFile());
        assertEquals(View.GONE, view(R.id.layout_queue_error).getVisibility());

        // Two digits at most, no leading 0; above maxrequest: refused with its message.
        press(R.id.b0, R.id.b1, R.id.b3, R.id.bsubmit);
        // The leading 0 is ignored, so 1 and 3 make 13, which is above maxrequest 12. The toast
        // shows the config message and the field is cleared.
        assertEquals("At most 12", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.numberOfPeopleField));

        // Four persons produce the first ticket, A001, in waitingNumberField.
        press(R.id.b4, R.id.bsubmit);
        await("ticket", () -> text(R.id.waitingNumberField).equals("A001"));
        // A successful print for A001 shows its message as a toast and clears the number.
        post(new MQTTManager.Event.PrintCallback(true, "A001", new ArrayList<>(Arrays.asList("Printed A001"))));
        assertEquals("Printed A001", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.waitingNumberField));

        // Status from MQTT: the overlays in their order, then all clear.
        post(new MQTTManager.Event.SystemStatusHasChanged(status("break", 1)));
        assertEquals(View.VISIBLE, view(R.id.overheadMessageLayout).getVisibility());
        assertEquals("Break", text(R.id.overheadMessageEng));
        // With break still 1, service 0 switches the overlay to "Closed", and the lost connection
        // below replaces it with the connection-problem text.
        post(new MQTTManager.Event.SystemStatusHasChanged(status("service", 0)));
        assertEquals("Closed", text(R.id.overheadMessageEng));
        post(new MQTTManager.Event.ConnectionStatus(false));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_connection_problem_en),
                text(R.id.overheadMessageEng));
        post(new MQTTManager.Event.ConnectionStatus(true));
        // Connection, service and break are restored one by one before sufficient mode is tried on
        // its own.
        post(new MQTTManager.Event.SystemStatusHasChanged(status("service", 1)));
        post(new MQTTManager.Event.SystemStatusHasChanged(status("break", 0)));
        post(new MQTTManager.Event.SystemStatusHasChanged(status("sufficient", 1)));
        assertEquals("Walk in", text(R.id.overheadMessageEng));
        post(new MQTTManager.Event.SystemStatusHasChanged(status("sufficient", 0)));
        assertEquals(View.GONE, view(R.id.overheadMessageLayout).getVisibility());

        // Quota 1 shows the confirm dialog; its button hides it again.
        post(new MQTTManager.Event.SystemStatusHasChanged(status("quota", 1)));
        assertEquals(View.VISIBLE, view(R.id.exceed_quota_confirm).getVisibility());
        press(R.id.dialog_confirm_button);
        assertEquals(View.GONE, view(R.id.exceed_quota_confirm).getVisibility());
    }

    @Test
    public void unreachableServerShowsTheErrorScreenAndRetriesAfter30s() throws Exception {
        // A port with nothing listening, so the goQueue.json fetch fails.
        int port = freePort();
        buildKiosk(port);
        await("error screen", () -> view(R.id.layout_queue_error) != null
                && view(R.id.layout_queue_error).getVisibility() == View.VISIBLE);
        // The error detail names the failed step.
        assertTrue(text(R.id.queue_error_detail).contains("get goQueue.json"));

        startServer(port);
        // Advancing the clock 30 s triggers the retry, which now reaches the server started on the
        // same port.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await("kiosk after retry", () -> view(R.id.layout_queue_error) != null
                && view(R.id.layout_queue_error).getVisibility() == View.GONE);
    }
}
