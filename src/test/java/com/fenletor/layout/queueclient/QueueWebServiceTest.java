/*
 * Exercises the QueueWebService singleton against a local HttpServer whose answers come from the
 * mutable fields configJson, customizationJson and ticketJson, so a test can change an answer
 * between calls. The handler logs each request and stores its body under the full request URI.
 * Loads report through Listener or QueueResponseListener on the main looper, and `await` idles it
 * until the result reference is set. QueueConfig and QueueCustomization are singletons, so setUp
 * clears their lists before each test. The last test builds a QueueFragment for each ClientLayout
 * from the loaded settings.
 */
package com.fenletor.layout.queueclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;

import androidx.fragment.app.FragmentActivity;

import com.fenletor.common.R;
import com.fenletor.layout.queueclient.model.BuildInfo;
import com.fenletor.layout.queueclient.model.ClientLayout;
import com.fenletor.layout.queueclient.view.QueueFragment;

import com.fenletor.common.Listener;
import com.fenletor.layout.queueclient.model.Period;
import com.fenletor.layout.queueclient.model.QueueConfig;
import com.fenletor.layout.queueclient.model.QueueCustomization;
import com.fenletor.layout.queueclient.model.QueueRequestDAO;
import com.fenletor.layout.queueclient.model.QueueResponseDAO;
import com.fenletor.layout.queueclient.model.TicketGroupRangeDAO;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The old queue kiosk's server client against a small HTTP server of this test: goqueue.json and
 * goqueue_customization.json into QueueConfig / QueueCustomization, and the ticket request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QueueWebServiceTest {
    private HttpServer server;
    /**
     * The last body sent to each URI; a repeated URI overwrites the earlier body.
     */
    private final Map<String, String> bodies = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    /**
     * Read at request time, so reassigning these changes the next answer without restarting the
     * server.
     */
    private String configJson;
    private String customizationJson;
    private String ticketJson;

    /**
     * Version 3.2.0 selects the v3 ticket endpoint. queuetype mixes numeric and string min/max,
     * and there is no hasIvrs key.
     */
    private static final String CONFIG = "{\"version\":\"3.2.0\",\"shopaddress\":\"九龍\",\"shopaddressEN\":\"Kowloon\","
            + "\"shopcode\":\"S01\",\"serverip\":\"10.0.0.5\",\"serverPort\":8080,\"maxrequest\":\"12\","
            + "\"maxrequestmsg\":\"Too many\",\"paxwarning\":\"8\",\"paxwarningmsg\":\"多\",\"paxwarningmsgEN\":\"Many\","
            + "\"queueInterruptable\":true,\"soundFrom\":\"client\",\"inputTel\":true,\"inputTelPattern\":\"[2-9][0-9]{7}\","
            + "\"queuetype\":[{\"prefix\":\"A\",\"min\":1,\"max\":2},{\"prefix\":\"B\",\"min\":\"3\",\"max\":\"-1\"}],"
            + "\"queueCategory\":[{\"code\":\"T\",\"label\":\"Table\"},{\"code\":\"B\",\"label\":\"Bar\"}],"
            + "\"period\":[{\"code\":\"L\",\"label\":\"Lunch\",\"from\":\"11:00\",\"to\":\"15:00\","
            + "\"category\":[[],[\"T\"],[\"T\",\"B\"],[],[],[],[],[\"B\"]]}]}";

    private static final String BLOCK = "{\"textZh\":\"中\",\"textEn\":\"En\",\"sizeZh\":30,\"sizeEn\":20,\"font\":\"#111111\"}";
    /**
     * Two queue_group entries, so the colour lists must end up with two values each.
     */
    private static final String CUSTOMIZATION = "{\"menu_item_called\":{\"background\":\"#000001\",\"font\":\"#000002\"},"
            + "\"buttons_default\":{\"background\":\"#000003\",\"font\":\"#000004\"},"
            + "\"button_selected\":{\"background\":\"#000005\",\"font\":\"#000006\"},"
            + "\"numOfPplField\":{\"top\":\"#000007\",\"bottom\":\"#000008\",\"font\":\"#000009\"},"
            + "\"numberButton\":{\"top\":\"#00000A\",\"bottom\":\"#00000B\",\"font\":\"#00000C\"},"
            + "\"background\":\"#ABCDEF\",\"subBackground\":\"#FEDCBA\",\"font\":\"#123456\","
            + "\"queue_group\":[{\"background\":\"#A00000\",\"font\":\"#0A0000\"},{\"background\":\"#B00000\",\"font\":\"#0B0000\"}],"
            + "\"yourNumberField\":" + BLOCK + ",\"termsField\":" + BLOCK + ",\"instructions\":" + BLOCK
            + ",\"telInstructions\":" + BLOCK + ",\"quotaExceed\":" + BLOCK
            + ",\"waitingNumberField\":{\"font\":\"#222222\",\"size\":64},"
            + "\"sufficientMode\":{\"textZh\":\"滿座\",\"textEn\":\"Full\",\"sizeZh\":40,\"sizeEn\":30,\"background\":\"#333333\",\"font\":\"#444444\"}}";

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // toString() keeps the query, so the legacy "/service.ashx?action=requestTicket" can
            // be matched exactly.
            String path = exchange.getRequestURI().toString();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[4096];
                // read returns -1 at the end of the body, which stops the copy.
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            String answer;
            // The handler runs on the server thread, so both collections are updated under the
            // lock on requests.
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + path);
                bodies.put(path, body.toString("UTF-8"));
            }
            if (path.equals("/goqueue.json")) answer = configJson;
            else if (path.equals("/goqueue_customization.json")) answer = customizationJson;
            else if (path.equals("/api/v3/requestTicket") || path.equals("/service.ashx?action=requestTicket")) answer = ticketJson;
            else answer = "{}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Points the singleton at the port chosen above.
        QueueWebService.getInstance().setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
        // The singletons keep values from earlier tests in the same JVM, so the type list and
        // group colours are reset here.
        QueueConfig.getInstance().setQueueTypeList(null);
        QueueCustomization.getInstance().getQueueGroupBG().clear();
        QueueCustomization.getInstance().getQueueGroupFont().clear();
        // Each test starts from the unmodified answers.
        configJson = CONFIG;
        customizationJson = CUSTOMIZATION;
    }

    @After
    public void tearDown() {
        // Drops the ticket listener so it does not outlive this test on the singleton.
        QueueWebService.getInstance().setResponseListener(null);
        server.stop(0);
    }

    /** Runs the main looper (where the tasks report) until the reference is set. */
    private <T> T await(AtomicReference<T> ref) throws Exception {
        // Polls for up to 15 s, then fails with "no answer".
        long end = System.currentTimeMillis() + 15000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer", ref.get() != null);
        return ref.get();
    }

    /**
     * onFinish stores "finished" and onFail stores the Throwable, so a caller tells the outcome by
     * the value's type.
     */
    private static Listener listener(AtomicReference<Object> result) {
        return new Listener() {
            @Override
            public void onFinish() {
                result.set("finished");
            }

            @Override
            public void onFail(Throwable t) {
                result.set(t);
            }
        };
    }

    private Object loadConfig() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        QueueWebService.getInstance().getGlobalAppsConfigFromServer(listener(result));
        return await(result);
    }

    private Object loadCustomization() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        QueueWebService.getInstance().getGlobalAppsCustomizationFromServer(listener(result));
        return await(result);
    }

    @Test
    public void goqueueJsonFillsQueueConfig() throws Exception {
        assertEquals("finished", loadConfig());
        QueueConfig config = QueueConfig.getInstance();
        assertEquals("3.2.0", config.getVersion());
        assertEquals("S01", config.getShopCode());
        assertEquals("Kowloon", config.getShopAddressEN());
        // The number 8080 in the JSON comes back as the string "8080".
        assertEquals("8080", config.getServerPort());
        assertEquals("12", config.getMaxRequest());
        // soundFrom "client" becomes "C".
        assertEquals("C", config.getSoundFromClient());
        assertTrue(config.isInputTel());
        // The missing hasIvrs key gives false.
        assertEquals(false, config.isHasIvrs());
        assertEquals("[2-9][0-9]{7}", config.getInputTelPattern());
        assertEquals(true, config.getQueueInterruptable());

        List<TicketGroupRangeDAO> types = config.getQueueTypeList();
        assertEquals(2, types.size());
        // The prefix id is the entry's index as text, "0" for A; label, min and max stay strings.
        assertEquals("0", types.get(0).getPrefixID());
        assertEquals("A", types.get(0).getPrefixLabel());
        assertEquals("1", types.get(0).getMin());
        assertEquals("2", types.get(0).getMax());
        // 9 persons fall in B (min "3", max "-1", open-ended); 2 persons fall in A, id "0", whose
        // range is 1 to 2.
        assertEquals("B", config.getPrefixLabelFromQueueListByPpl(9));
        assertEquals("0", config.getPrefixIdFromQueueListByPpl(2));
        // loading again replaces the list instead of adding to it
        assertEquals("finished", loadConfig());
        assertEquals(2, config.getQueueTypeList().size());

        assertEquals("Bar", config.getQueueCategory().get("B"));
        // Category codes keep the JSON order T, B, and period from/to join as "11:00-15:00".
        assertEquals(java.util.Arrays.asList("T", "B"), config.getCategoryList());
        Period period = config.getPeriodList().get(0);
        assertEquals("11:00-15:00", period.getTimeRange());
        assertEquals("L", period.getCode());

        // A required key missing: the load fails.
        configJson = CONFIG.replace("\"shopcode\"", "\"shopCodeMisspelt\"");
        // The failure comes back as the Throwable from onFail.
        Object failed = loadConfig();
        assertTrue(failed instanceof Throwable);
    }

    @Test
    public void goqueueCustomizationJsonFillsQueueCustomization() throws Exception {
        assertEquals("finished", loadCustomization());
        QueueCustomization c = QueueCustomization.getInstance();
        assertNull(c.getException());
        assertEquals("#ABCDEF", c.getBackground());
        assertEquals("#000003", c.getButtonsDefaultBG());
        assertEquals("#00000A", c.getNumberButtonTop());
        // Both group backgrounds in JSON order; waiting number size 64 and the sufficientMode
        // texts come from their blocks.
        assertEquals(java.util.Arrays.asList("#A00000", "#B00000"), c.getQueueGroupBG());
        assertEquals(64, c.getWaitingNumSize());
        assertEquals("滿座", c.getSufficientModeTextZh());
        assertEquals(30, c.getSufficientModeSizeEn());

        // A required block missing: the load fails and the fallback colours are set.
        customizationJson = CUSTOMIZATION.replace("\"buttons_default\"", "\"buttonsDefault\"");
        Object failed = loadCustomization();
        assertTrue(failed instanceof Throwable);
        // The failed load leaves the fallback button colour "#990000".
        assertEquals("#990000", c.getButtonsDefaultBG());
    }

    /**
     * Sends a request for 4 persons with the given tel and ivrsLang "2" to the loaded shop code.
     * The result is the QueueResponseDAO, "failed" or "cancelled".
     */
    private Object requestTicket(String tel) throws Exception {
        QueueRequestDAO request = new QueueRequestDAO();
        request.setShopCode(QueueConfig.getInstance().getShopCode());
        request.setPpl("4");
        request.setTel(tel);
        request.setIvrsLang("2");
        AtomicReference<Object> result = new AtomicReference<>();
        QueueWebService.getInstance().setResponseListener(new QueueResponseListener() {
            @Override
            public void onCancelled() {
                result.set("cancelled");
            }

            @Override
            public void responseSuccessfully(QueueResponseDAO response) {
                result.set(response);
            }

            @Override
            public void responseFailed(String code) {
                result.set("failed");
            }
        });
        // QueueWebServiceTask is an inner class, so it is created on the singleton instance before
        // execute().
        QueueWebService.getInstance().new QueueWebServiceTask().execute(request);
        return await(result);
    }

    /**
     * Decodes a form body, e.g. "ppl=4&tel=" gives {ppl=4, tel=""}; a pair without "=" maps its
     * key to "".
     */
    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    @Test
    public void ticketRequestGivesTheTicketNumberOfEitherServerVersion() throws Exception {
        assertEquals("finished", loadConfig());

        // From 3.2.0: the v3 endpoint, source=client; the full ticket number is shown.
        ticketJson = "{\"response\":\"success\",\"ticketData\":{\"pax\":\"4\",\"group\":\"B\",\"fullTicketNo\":\"B012\"}}";
        // The v3 answer's fullTicketNo "B012" becomes the ticket number, with pax and group taken
        // from ticketData.
        QueueResponseDAO v3 = (QueueResponseDAO) requestTicket("98765432");
        assertEquals("B012", v3.getTicketNumber());
        assertEquals("4", v3.getPpl());
        assertEquals("B", v3.getGroup());
        // The form sent to the v3 path carries shopCode, ppl, tel, ivrsLang and source=client.
        Map<String, String> sent = form(bodies.get("/api/v3/requestTicket"));
        assertEquals("S01", sent.get("shopCode"));
        assertEquals("4", sent.get("ppl"));
        assertEquals("98765432", sent.get("tel"));
        assertEquals("2", sent.get("ivrsLang"));
        assertEquals("client", sent.get("source"));
        // a success without its ticket data is a failure, not an empty ticket
        ticketJson = "{\"response\":\"success\"}";
        assertEquals("failed", requestTicket(""));

        // Below 3.0.0: the legacy action, the version sent; prefix and number shown.
        configJson = CONFIG.replace("\"version\":\"3.2.0\"", "\"version\":\"2.5\"");
        // Reloading applies version 2.5, which switches the request to the legacy action.
        assertEquals("finished", loadConfig());
        ticketJson = "{\"response\":\"success\",\"ppl\":\"2\",\"group\":\"A\",\"ticket_prefix\":\"A\",\"ticketnumber\":\"007\"}";
        QueueResponseDAO v2 = (QueueResponseDAO) requestTicket("");
        // The legacy answer has no full number, so prefix "A" and number "007" make "A007".
        assertEquals("A007", v2.getTicketNumber());
        // The legacy form also sends the configured version.
        assertEquals("2.5", form(bodies.get("/service.ashx?action=requestTicket")).get("version"));

        // Anything but "success" is a failure.
        ticketJson = "{\"response\":\"quota\"}";
        // The answer "quota" is not "success", so the listener gets responseFailed.
        assertEquals("failed", requestTicket(""));
    }

    @Test
    public void ticketNumberIsTheFullNumberElsePrefixAndNumber() {
        // Prefix "C" plus number "101" gives "C101" until a full number is set, which then wins:
        // "C-0101".
        QueueResponseDAO response = new QueueResponseDAO();
        response.setPrefix("C");
        response.setNumberX("101");
        assertEquals("C101", response.getTicketNumber());
        response.setFullTicketNo("C-0101");
        assertEquals("C-0101", response.getTicketNumber());
    }

    @Test
    public void everyLayoutBuildsTheKioskFromTheLoadedSettings() throws Exception {
        assertEquals("finished", loadConfig());
        assertEquals("finished", loadCustomization());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // replace() swaps the previous layout's fragment, and commitNow() makes its view ready for
        // the asserts.
        for (ClientLayout layout : ClientLayout.values()) {
            // BuildInfo(false, no errors, layout) builds a working kiosk; the layout's name
            // prefixes the first assert's message.
            QueueFragment fragment = QueueFragment.newInstance(new BuildInfo(false, new ArrayList<>(), layout));
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, "queue").commitNow();
            View root = fragment.getView();
            assertEquals(layout + "", View.GONE, root.findViewById(R.id.layout_queue_error).getVisibility());
            // The instruction text comes from the BLOCK textEn "En".
            assertEquals("En", ((android.widget.TextView) root.findViewById(R.id.instruction_eng)).getText().toString());
            // The phone pad's reset key is expected inside a GridLayout in every layout.
            assertTrue(root.findViewById(R.id.tel_breset).getParent() instanceof GridLayout);
            // goqueue.json has no hasIvrs: the language keys are hidden.
            assertEquals(View.GONE, root.findViewWithTag("ivrsLang").getVisibility());

            ((Button) root.findViewById(R.id.b0)).performClick();
            ((Button) root.findViewById(R.id.b1)).performClick();
            ((Button) root.findViewById(R.id.b2)).performClick();
            // The leading 0 is ignored and 1, 2 make "12", which equals maxrequest and so is not
            // refused.
            assertEquals("12", ((EditText) root.findViewById(R.id.numberOfPeopleField)).getText().toString());
            // inputTel: submitting opens the phone pad.
            ((Button) root.findViewById(R.id.bsubmit)).performClick();
            assertEquals(View.VISIBLE, root.findViewById(R.id.telephonePad).getVisibility());
        }

        // BuildInfo(true, errors) builds the error screen, whose detail shows the error text.
        QueueFragment failed = QueueFragment.newInstance(new BuildInfo(true,
                new ArrayList<>(java.util.Arrays.asList("get goQueue.json\nrefused")), ClientLayout.PORTRAIT_A));
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, failed, "queue").commitNow();
        assertEquals(View.VISIBLE, failed.getView().findViewById(R.id.layout_queue_error).getVisibility());
        assertTrue(((android.widget.TextView) failed.getView().findViewById(R.id.queue_error_detail)).getText()
                .toString().contains("refused"));
    }
}
