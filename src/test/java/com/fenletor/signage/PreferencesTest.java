/*
 * Tests the fragment of PreferencesActivity against a TestCms answered by answer. The server
 * handles getDevice, getParentsList and registerDevice, and returns null for anything else. The
 * status field links the server's answers to the tests: getDevice reports it, and a registerDevice
 * with password "secret" sets it to 2. It is volatile, so a write made by whichever thread calls
 * answer is visible to the test thread. One test checks the rows filled from the device record,
 * the scheme prefixes added to typed URLs, and that the URL list row opens
 * WebViewUrlSettingActivity. The other walks the registration dialog through its cascading
 * spinners and its refusals, then through a failed and a successful registerDevice.
 */
package com.fenletor.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/**
 * The preference screen against a CMS of this test: the device record's rows, URL prefixes, the
 * URL list screen, and registration (parents list, refusal of empty fields, registerDevice).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreferencesTest {
    private TestCms cms;
    private SharedPreferences prefs;
    /** the device's status on the CMS: what registerDevice sets */
    private volatile int status = 10;

    @Before
    public void setUp() throws Exception {
        // A method reference, so each request reads the current status rather than the value at
        // setup.
        cms = new TestCms(this::answer);
        prefs = TestCms.prepare(RuntimeEnvironment.getApplication());
        // Committed synchronously before open() builds the activity, which reads updateURL.
        prefs.edit().putBoolean("online", true).putString("updateURL", cms.url).commit();
    }

    @After
    public void tearDown() {
        cms.close();
    }

    private String answer(Map<String, String> req) {
        // String.valueOf turns a missing action into "null", which matches no case, so the switch
        // never sees a null string.
        switch (String.valueOf(req.get("action"))) {
            case "getDevice":
                // The panel name, status and playlist name become the row summaries the first test
                // checks.
                return "{\"hasAction\":true,\"result\":\"success\",\"device\":{\"id\":1,\"status\":" + status
                        + ",\"androidId\":\"" + req.get("androidID") + "\",\"panel\":{\"id\":7,\"name\":\"Lobby panel\"},"
                        + "\"playlist\":{\"id\":2,\"name\":\"lobby\"},\"devicePreference\":{}}}";
            case "getParentsList":
                // Shops point to districts and panels point to shops: South (2) has Mall (11),
                // North (1) has Pier (12), and only Mall has a panel, Door (21).
                return "{\"result\":\"success\",\"hasAction\":true,\"districts\":[{\"id\":\"1\",\"name\":\"North\"},{\"id\":\"2\",\"name\":\"South\"}],"
                        + "\"shops\":[{\"id\":\"11\",\"name\":\"Mall\",\"districtId\":\"2\"},{\"id\":\"12\",\"name\":\"Pier\",\"districtId\":\"1\"}],"
                        + "\"panels\":[{\"id\":\"21\",\"name\":\"Door\",\"shopId\":\"11\"}]}";
            case "registerDevice":
                // Any password other than "secret" gets result "Fail" with msg "wrong login",
                // which the dialog then shows.
                if (!"secret".equals(req.get("password"))) return "{\"result\":\"Fail\",\"msg\":\"wrong login\",\"hasAction\":true}";
                // Setting status here means later getDevice answers report the device as
                // registered with status 2.
                status = 2;
                return "{\"result\":\"success\",\"msg\":\"\",\"hasAction\":true,\"status\":2}";
        }
        return null;
    }

    private PreferenceFragment open() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // The preference fragment is placed in android.R.id.content, so it is looked up by that
        // id.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void showsTheDeviceRecordPrefixesUrlsAndOpensTheUrlList() {
        PreferenceFragment screen = open();
        // Polls until the getDevice answer has filled the panel row, since the record arrives over
        // the network.
        TestCms.waitFor(() -> "Lobby panel".equals(String.valueOf(screen.findPreference("panelName").getSummary())));
        // Status 10 from the server is shown as "Active".
        assertEquals("Active", screen.findPreference("registrationStatus").getSummary().toString());
        assertEquals("lobby", screen.findPreference("linkedPlaylist").getSummary().toString());
        assertEquals(TestCms.ANDROID_ID, cms.request("getDevice").get("androidID"));

        ((EditTextPreference) screen.findPreference("updateURL")).setText("127.0.0.1:8080");
        ((EditTextPreference) screen.findPreference("mqttBrokerUrl")).setText("127.0.0.1:1883");
        ((EditTextPreference) screen.findPreference("webviewURL")).setText("https://example.org");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:8080", prefs.getString("updateURL", null));
        assertEquals("tcp://127.0.0.1:1883", prefs.getString("mqttBrokerUrl", null));
        assertEquals("https://example.org", prefs.getString("webviewURL", null));
        assertEquals("http://127.0.0.1:8080", screen.findPreference("updateURL").getSummary().toString());

        // Simulates a tap on the URL list row.
        screen.onPreferenceTreeClick(screen.getPreferenceScreen(), screen.findPreference("localWebviewUrls"));
        assertEquals(com.fenletor.signage.settings.WebViewUrlSettingActivity.class.getName(),
                shadowOf(screen.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unregisteredDeviceRegistersWithTheChosenPanel() {
        // Set before open(), so the first getDevice already reports status 1, and tapping
        // registrationStatus opens the registration dialog.
        status = 1;
        PreferenceFragment screen = open();
        TestCms.waitFor(() -> cms.request("getDevice") != null);
        screen.onPreferenceTreeClick(screen.getPreferenceScreen(), screen.findPreference("registrationStatus"));
        // Waits for the dialog with its district spinner, because the lists come from
        // getParentsList.
        TestCms.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sys_reg_district) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner district = dialog.findViewById(R.id.sys_reg_district);
        assertEquals(4, district.getAdapter().getCount()); // hint, North, South, add new
        district.setSelection(2); // South
        shadowOf(Looper.getMainLooper()).idle();
        Spinner shop = dialog.findViewById(R.id.sys_reg_shop);
        assertEquals("Mall", shop.getAdapter().getItem(1));
        // With South chosen, the shop list is the hint, Mall and add new: 3 entries, with Mall at
        // index 1.
        assertEquals(3, shop.getAdapter().getCount());
        shop.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner panel = dialog.findViewById(R.id.sys_reg_panel);
        // Mall's panel list is the hint, Door and add new: 3 entries, with add new at index 2.
        assertEquals(3, panel.getAdapter().getCount());

        Button submit = dialog.findViewById(R.id.sys_reg_submit);
        TextView msg = dialog.findViewById(R.id.sys_reg_msg);
        submit.performClick(); // no panel chosen
        // With no panel chosen, the message shows the panel hint and nothing is sent.
        assertEquals(screen.getString(R.string.sys_reg_hints_panel), msg.getText().toString());
        panel.setSelection(2); // add new
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.sys_reg_panel_nane)).setText("Window");
        submit.performClick(); // reveals username and password
        submit.performClick(); // both empty: refused
        assertEquals(screen.getString(R.string.sys_reg_error_emptyUsernamePassword), msg.getText().toString());
        // null shows that no registerDevice request was sent while the fields were empty.
        assertNull(cms.request("registerDevice"));

        ((EditText) dialog.findViewById(R.id.sys_reg_username)).setText("admin");
        ((EditText) dialog.findViewById(R.id.sys_reg_password)).setText("nope");
        submit.performClick();
        // The rejection comes back over the network, so the test polls until the server's msg is
        // shown.
        TestCms.waitFor(() -> "wrong login".equals(msg.getText().toString()));

        ((EditText) dialog.findViewById(R.id.sys_reg_password)).setText("secret");
        submit.performClick();
        // A successful registration closes the dialog.
        TestCms.waitFor(() -> !dialog.isShowing());
        // Takes the last request if it is registerDevice, otherwise the one before, since a
        // further request such as getDevice may follow it.
        Map<String, String> sent = cms.requests.get(cms.requests.size() - 1).get("action").equals("registerDevice")
                ? cms.requests.get(cms.requests.size() - 1) : cms.requests.get(cms.requests.size() - 2);
        assertEquals("2", sent.get("districtID"));
        assertEquals("11", sent.get("shopID"));
        // A new panel is sent as panelID -1, together with its typed name.
        assertEquals("-1", sent.get("panelID"));
        assertEquals("Window", sent.get("panelName"));
        assertEquals(TestCms.ANDROID_ID, sent.get("androidID"));
        // Status 2 from the server is recorded as "Pending", and a new dialog reports success.
        assertEquals("Pending", prefs.getString("registrationStatus", null));
        assertTrue(TestCms.text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains(screen.getString(R.string.sys_reg_success)));
    }
}
