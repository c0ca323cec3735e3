/*
 * Runs QueueV4 in Robolectric against a local HttpServer. The server answers goQueue.json with the
 * fixture, answers POST /api/devices with 201, and answers every other path with 404, so every
 * licence lookup is refused. The main looper is paused, so `until` drives it: it idles the looper
 * and polls until the lookup count and the E1002 page match. Password checks travel over EventBus.
 * QueueV4 posts CheckPasswordResult, which onCheck records, and the test replies itself by posting
 * ReturnPasswordResult. In setUp, the server starts first so its port can go into serverDomain,
 * and the test registers with EventBus before QueueV4 starts.
 */
package com.fenletor.layout.queue_v4

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.fenletor.common.R
import com.fenletor.layout.data.LayoutType
import com.sun.net.httpserver.HttpServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * QueueV4's start: goQueue.json, then the licence lookup, which a queue server that has not
 * licensed the device refuses (404): the E1002 page, registration by password, Retry and the
 * automatic retry. Each retry asks again and is refused again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class QueueV4LicenceTest {
    /**
     * The handler runs on the server's dispatcher thread while the test thread counts and
     * searches, hence the synchronized list.
     */
    private val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Password texts QueueV4 sent for checking, in the order they were posted.
     */
    private val checks = mutableListOf<String>()
    private lateinit var server: HttpServer
    private lateinit var queue: QueueV4

    /**
     * Collects CheckPasswordResult events, but only while the test is registered between setUp and
     * tearDown.
     */
    @Subscribe
    fun onCheck(event: QueueV4.QueueV4Event.CheckPasswordResult) { checks.add(event.result) }

    @Before
    fun start() {
        // Port 0 lets the system pick a free port; it is read back from server.address when
        // serverDomain is set.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                // Each request is logged as "METHOD path body", for example "GET /goQueue.json".
                // The trim drops the trailing space a bodiless GET would leave, and lookups() and
                // the registration check match against these strings.
                requests.add("${ex.requestMethod} ${ex.requestURI.path} $body".trim())
                // Only the exact path /api/devices gets 201, so the lookup GET /api/devices/<id>
                // falls through to the 404 refusal.
                val (code, text) = when {
                    ex.requestURI.path == "/goQueue.json" -> 200 to QueueV4Fixture.json()
                    ex.requestURI.path == "/api/devices" -> 201 to "{}"
                    else -> 404 to """{"error":"device not licensed"}"""
                }
                val bytes = text.toByteArray()
                // The length must be sent before the body; closing the stream in use() ends the
                // exchange.
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            // Inside apply the receiver is the HttpServer, so this start() starts the server, not
            // the test's own start().
            start()
        }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // A fixed ANDROID_ID. The lookups and the registration body carry its upper-case form,
        // which lookups() and the registration assert expect.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "51a9e0c0ffee0001")
        val parent = RelativeLayout(activity).apply { id = View.generateViewId() }
        activity.setContentView(parent)
        // Registered before QueueV4 starts so no CheckPasswordResult is lost.
        EventBus.getDefault().register(this)
        // serverDomain is assigned before start() and initialize(), so the first fetch already
        // goes to the local server, as the first-request assert requires.
        queue = QueueV4(activity, LayoutType.QUEUECLIENTV4).apply {
            serverDomain = "http://127.0.0.1:${server.address.port}/"
            setParent(parent)
            start()
            initialize()
        }
    }

    @After
    fun stop() {
        // QueueV4 is stopped before the server goes away; stop(0) closes the server without
        // waiting for open exchanges.
        queue.stop()
        EventBus.getDefault().unregister(this)
        server.stop(0)
    }

    /**
     * Each round fails once 15 s have passed, listing the requests seen so far. Otherwise it runs
     * the tasks queued on the paused main looper and sleeps 20 ms so network threads can progress.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            assertTrue("timed out waiting for $what; requests: $requests", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Counts the licence lookups for the upper-case device id; the registration POST to
     * /api/devices does not match this prefix.
     */
    private fun lookups() = requests.count { it.startsWith("GET /api/devices/51A9E0C0FFEE0001") }

    /**
     * Requires exactly n lookups, so an extra lookup makes it wait until it times out rather than
     * pass. The error layout must also be visible with the E1002 DeviceNotRegistered text.
     */
    private fun refusedPages(n: Int) = until("licence refusal $n") {
        lookups() == n && queue.parent.findViewById<View>(R.id.layout_queue_v4_error_msg)?.visibility == View.VISIBLE && queue.parent.findViewById<TextView>(R.id.textView_queue_v4_error_msg)?.text
            ?.toString() == "Initialization failed: E1002 (DeviceNotRegistered)"
    }

    /**
     * The error icon opens the password dialog, which the shadow hands back as the latest
     * AlertDialog. The positive button submits the typed text, and the final idle runs whatever
     * the click queued.
     */
    private fun typePassword(text: String) {
        queue.erroricon.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.password).setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Flow: first refusal, a check for "5889", a true answer, then one registration POST and a
     * second refused lookup.
     */
    @Test
    fun refusedLicenceShowsE1002AndTheRightPasswordRegistersAndAsksAgain() {
        refusedPages(1)
        assertEquals("GET /goQueue.json", requests.first())

        typePassword("5889")
        assertEquals(listOf("5889"), checks)
        // PanelActivity answers the check; the right password gives true
        EventBus.getDefault().post(QueueV4.QueueV4Event.ReturnPasswordResult(true))

        refusedPages(2)
        // single() fails unless exactly one registration was posted. The trailing space in the
        // prefix matches the bare /api/devices path with its body.
        val registration = requests.single { it.startsWith("POST /api/devices ") }
        assertTrue(registration, registration.contains("\"deviceId\":\"51A9E0C0FFEE0001\"") && registration.contains("\"acPower\":\"on\""))
    }

    /**
     * An empty password is not sent for checking at all. A false answer to "1234" leaves the count
     * at one lookup with no POST.
     */
    @Test
    fun anEmptyOrWrongPasswordRegistersNothing() {
        refusedPages(1)

        typePassword("")
        assertTrue(checks.isEmpty())
        typePassword("1234")
        EventBus.getDefault().post(QueueV4.QueueV4Event.ReturnPasswordResult(false))
        // Advances the paused clock 5 s so delayed tasks run, and the sleep lets any request they
        // start reach the server before counting.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        Thread.sleep(300)

        assertEquals(listOf("1234"), checks)
        assertEquals(1, lookups())
        assertTrue(requests.none { it.startsWith("POST") })
    }

    /**
     * Retry gives the second lookup at once. Advancing the looper clock 59 s brings no new lookup;
     * one more second brings the third.
     */
    @Test
    fun retryAndTheMinuteRetryAskAgain() {
        refusedPages(1)

        queue.button.performClick()
        refusedPages(2)

        shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.SECONDS)
        // Gives a request started by the 59 s of tasks time to be logged before the count is
        // checked.
        Thread.sleep(300)
        assertEquals(2, lookups())
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        refusedPages(3)
    }
}
