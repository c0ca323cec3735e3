/*
 * Runs ClientFragment end to end under Robolectric with a paused main looper, against a local
 * HttpServer that logs each request and answers the ticket, status and call-assist routes. setUp
 * points QueueV4's web service, object mapper and domain URL at that server before any fragment
 * exists. show then adds the fragment and posts a broker-up event. Tests move the kiosk on by
 * clicking real views and posting MQTT events to EventBus. They wait with until, which idles the
 * looper while network work finishes on real threads. The current screen is the tag of the child
 * fragment in the body container.
 */
package com.fenletor.layout.queue_v4

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.fenletor.common.ObjectMapper
import com.fenletor.common.R
import com.fenletor.layout.queue_v4.client.ClientFragment
import com.fenletor.layout.queue_v4.client.ClientInteractor.MQTTEvent
import com.fenletor.layout.queue_v4.keypad.KeypadView
import com.fenletor.signage.PanelActivity
import com.fenletor.signage.TestCms
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.ralvato.papercupphone.PaperCupPhone
import com.sun.net.httpserver.HttpServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * The kiosk behind the licence check: ClientFragment as QueueV4 hands it the config after a
 * granted licence, in the queue v4 panel layout, against an in-test queue server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ClientFlowTest {
    /**
     * Served for any path ending in .png, so the logo and background loads receive an image body.
     */
    private val PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC")
    /**
     * Synchronized because the server's handler threads add entries while the test thread searches
     * the list.
     */
    private val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Read on a server thread for each status request; a test may change it before show to alter
     * what the kiosk fetches at start.
     */
    @Volatile private var status = """{"service":1,"remote":0,"break":0,"sufficient":0,"callAssist":0,"queuingQuota":0}"""
    private lateinit var server: HttpServer
    private lateinit var activity: FragmentActivity
    private lateinit var fragment: ClientFragment

    /**
     * Keeps only the periods with the given codes and shifts them so they are open now.
     * Ticket-taking and service start 30 minutes ago and end 90 minutes ahead: at 12:00 that is
     * 11:30 to 13:30. It also turns on showCategory so the ticket detail lists categories.
     */
    private fun open(vararg codes: String) = QueueV4Fixture.config().let { c ->
        val periods = c.queue.timePeriods.filter { it.code in codes }.map {
            it.copy(availableTime = QueueV4Fixture.clock(-30), startTime = QueueV4Fixture.clock(-30), endTime = QueueV4Fixture.clock(90))
        }
        val signage = c.customize.signage
        val detail = signage.ticketDetail.copy(showInfo = signage.ticketDetail.showInfo.copy(showCategory = true))
        QueueV4Fixture.withPeriods(c, *periods.toTypedArray())
            .copy(customize = c.customize.copy(signage = signage.copy(ticketDetail = detail)))
    }

    @Before
    fun start() {
        // Port 0 lets the system pick a free port, read back later through server.address.port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                requests.add("${ex.requestMethod} ${ex.requestURI.path} $body".trim())
                // The count includes the request being handled, so the first ticket gets id 1,
                // token tok1 and number A001, which the tests wait for.
                val n = requests.count { it.startsWith("POST /api/v3/requestTicket") }
                val (code, text) = when (ex.requestURI.path) {
                    "/api/v3/requestTicket" -> 200 to """{"response":"success","printData":{"token":"tok$n"},"ticketData":
                        {"id":"$n","source":"client","group":1,"pax":2,"tel":"","fullTicketNo":"A00$n","speechTicketNo":"A $n",
                        "specialrequest":"","called":false,"calltime":"","seated":false,"seattime":"","skipped":false,"skiptime":"",
                        "skippedonline":false,"skiponlinetime":"","memberId":"","slot":0,"pos":$n,"ivrscallstatus":"",
                        "remotequeueid":0,"timestamp":"2024-01-01T12:00:00"}}"""
                    "/service.ashx" -> 200 to """{"systemStatus":$status}"""
                    "/api/call-assist" -> 200 to "{}"
                    else -> 404 to "{}"
                }
                val bytes = if (ex.requestURI.path.endsWith(".png")) PNG else text.toByteArray()
                // Image paths get status 200 even though their route falls to the 404 branch; the
                // identity check tells the image bytes from a text body.
                ex.sendResponseHeaders(if (bytes === PNG) 200 else code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // ImageLoader is a process-wide singleton that survives between tests, so it is
        // initialised only once.
        if (!ImageLoader.getInstance().isInited) ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity))
        val base = "http://127.0.0.1:${server.address.port}"
        // what QueueV4.preparations sets before the licence check
        QueueV4.webService = Retrofit.Builder().baseUrl("$base/")
            .addConverterFactory(MoshiConverterFactory.create(QueueV4Fixture.moshi)).build().create(WebAPI::class.java)
        QueueV4.objectMapper = ObjectMapper(QueueV4Fixture.moshi)
        QueueV4.domainUrl = base
        // The layout must be set before show, because it holds the container the fragment is
        // placed in.
        activity.setContentView(R.layout.layout_queue_v4)
    }

    private fun show(config: com.fenletor.model.Config) {
        fragment = ClientFragment.newInstance(R.id.image3Layout, config, "${QueueV4.domainUrl}/img/logo.png",
            "${QueueV4.domainUrl}/img/bg.png", -1, 0)
        activity.supportFragmentManager.beginTransaction().replace(R.id.image3Layout, fragment).commitNow()
        EventBus.getDefault().post(PaperCupPhone.Event.ConnectionStatus(true)) // the broker is up
        // The pax screen is the kiosk's starting screen, so each test begins from the same state.
        until("pax screen") { screen() == "pax" }
    }

    @After
    fun stop() {
        // let the image loads in flight deliver (their waits hold Dispatchers.Default threads)
        repeat(20) { idle(); Thread.sleep(20) }
        // The recreate test leaves the held activity destroyed, and no fragment transaction can
        // run on a destroyed activity.
        if (!activity.isDestroyed) activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        server.stop(0)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Advances the paused main-looper clock and runs whatever falls due, so ten- and thirty-second
     * timeouts pass without real waiting.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /**
     * Polls for up to 15 seconds of wall time, idling the looper between checks. On failure, the
     * message lists every request the server saw.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            assertTrue("timed out waiting for $what; requests: $requests", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
    }

    private fun screen() = fragment.childFragmentManager.findFragmentById(R.id.layout_queue_v4_body)?.tag
    private fun body() = fragment.childFragmentManager.findFragmentById(R.id.layout_queue_v4_body)!!.requireView()

    /**
     * Collects the text of every TextView under a view, depth first, so assertions can look for
     * labels anywhere in a screen.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun overhead() = texts(activity.findViewById<RelativeLayout>(R.id.dialog_layout_overheadMessage))
    private fun notice() = fragment.requireView().findViewById<View>(R.id.dialog_view_queue_v4)

    private fun pax(vararg digits: Int) {
        val keypad = body().findViewById<KeypadView>(R.id.viewGroup_client_pax_keypad)
        // numericButtons is indexed by digit, so pax(2) clicks the 2 key and then Enter.
        digits.forEach { keypad.numericButtons[it].performClick() }
        body().findViewById<View>(R.id.button_client_pax_enter).performClick()
        idle()
    }

    /**
     * A RecyclerView with no size lays out no children. Measuring it at 1600 by 600 binds items so
     * tap can find a card by its text.
     */
    private fun laidOut(id: Int) = body().findViewById<RecyclerView>(id).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1600, 600)
    }

    private fun tap(card: String, next: String) {
        val list = laidOut(R.id.recyclerView_client_choices)
        (0 until list.childCount).map { list.getChildAt(it) }.first { card in texts(it) }.performClick()
        until(next) { screen() == next }
    }

    private fun back(next: String) {
        fragment.requireView().findViewById<View>(R.id.viewGroup_client_back).performClick()
        until(next) { screen() == next }
    }

    /**
     * Posts a print result for the given token. The server gave the first ticket tok1, so only
     * that token belongs to the ticket on screen.
     */
    private fun printed(token: String) = EventBus.getDefault().post(MQTTEvent.PrintingResult(
        """{"printJob":{"source":"client","token":"$token","printMsg":{"en":"Printed $token","tc":"t","sc":"s"},"ticketData":
        {"id":"1","source":"client","group":1,"pax":2,"tel":"","fullTicketNo":"A001","speechTicketNo":"A 1","specialrequest":"",
        "called":false,"calltime":"","seated":false,"seattime":"","skipped":false,"skiptime":"","skippedonline":false,
        "skiponlinetime":"","memberId":"","slot":0,"pos":1,"ivrscallstatus":"","remotequeueid":0,"timestamp":"t"}},"actionId":"1"}"""))

    private fun printDialog() = fragment.childFragmentManager.findFragmentByTag("ticketPrintResultDialog") as DialogFragment?

    @Test
    fun aTicketIsTakenThroughPeriodAndCategoriesAndItsPrintResultShown() {
        // Two open periods make the kiosk ask for one after pax.
        show(open("lunch", "dinner"))
        pax(2)
        until("periods") { screen() == "timePeriod" }
        tap("Dinner", "selection")
        tap("Dine in", "dine-in")
        tap("Bar", "ticketDetail")

        // The request carries the leaf category bar, not dine-in, together with the pax count and
        // the chosen period.
        assertTrue(requests.any { it.startsWith("POST /api/v3/requestTicket") &&
            it.contains("\"ppl\":\"2\"") && it.contains("\"period\":\"dinner\"") && it.contains("\"category\":\"bar\"") })
        until("ticket number") { "A001" in texts(body()) }
        // A result for another token must not open the print dialog.
        printed("other")
        idle()
        assertNull(printDialog())
        printed("tok1")
        idle()
        assertTrue(texts(printDialog()!!.requireView()).contains("Printed tok1"))

        later(3_000)
        until("back at pax") { screen() == "pax" }
        // the idle timeout is armed again for the next guest
        pax(3)
        until("periods") { screen() == "timePeriod" }
        // 31 seconds is past the config's 30-second idle timeout, so the period screen falls back
        // to pax.
        later(31_000)
        until("idle timeout") { screen() == "pax" }
    }

    @Test
    fun withoutAPrintResultTheFailureShowsAfterTenSecondsThenPax() {
        // With a single open period there is no period screen: after pax, the choices already
        // include Bar.
        show(open("lunch"))
        pax(4)
        tap("Bar", "ticketDetail")

        // At 9.9 seconds no failure is shown yet; 200 ms later, past ten seconds, the
        // print-failure label appears.
        later(9_900)
        assertEquals(emptyList<String>(), overhead())
        later(200)
        assertTrue(overhead().toString(), "sys-print-failure" in overhead())
        later(3_000)
        until("back at pax") { screen() == "pax" }
    }

    @Test
    fun backDropsWhatWasPickedOnTheScreenLeft() {
        show(open("lunch", "dinner"))
        pax(2)
        until("periods") { screen() == "timePeriod" }
        // Back from the period screen returns to pax, where the back button is hidden.
        back("pax")
        assertEquals(View.INVISIBLE, fragment.requireView().findViewById<View>(R.id.viewGroup_client_back).visibility)

        pax(2)
        until("periods") { screen() == "timePeriod" }
        tap("Dinner", "selection")
        tap("Dine in", "dine-in")
        // Back from the dine-in choice returns to the category selection, and take-away is then a
        // leaf that ends the walk.
        back("selection")
        tap("Take away", "ticketDetail")

        assertTrue(requests.any { it.contains("\"category\":\"take-away\"") })
        // pax, period and the one category picked
        assertEquals(listOf("Service"), texts(laidOut(R.id.recyclerView_client_ticketDetail)).filter { it in listOf("Seating", "Seat", "Service") })
    }

    @Test
    fun noticesFollowTheirPriorityAndCallAssistCallsTheServer() {
        show(open("lunch"))
        // Posts a status change, runs the looper, and returns the notice texts only while the
        // notice is visible.
        fun status(service: Int, callAssist: Int, brk: Int, sufficient: Int): List<String> {
            EventBus.getDefault().post(MQTTEvent.StatusChange("""{"actionId":"1","systemStatus":{"service":$service,"remote":0,
                "break":$brk,"sufficient":$sufficient,"callAssist":$callAssist,"queuingQuota":0}}"""))
            idle()
            return if (notice().visibility == View.VISIBLE) texts(notice()) else emptyList()
        }

        // Priority runs service closed, then call assist, then break, then enough seats; with all
        // four flags off, no notice is shown.
        assertTrue("Service closed" in status(0, 1, 1, 1))
        assertTrue("Please wait for staff" in status(1, 1, 1, 1))
        assertTrue("Break time" in status(1, 0, 1, 1))
        assertTrue("Seats available" in status(1, 0, 0, 1))
        assertEquals(emptyList<String>(), status(1, 0, 0, 0))
        // A lost broker connection shows the offline notice.
        EventBus.getDefault().post(PaperCupPhone.Event.ConnectionStatus(false))
        idle()
        assertTrue("sys-notice-offline" in texts(notice()))

        EventBus.getDefault().post(PaperCupPhone.Event.ConnectionStatus(true))
        // With call assist on, the notice offers the button; clicking it posts to the call-assist
        // route and shows the staff message.
        status(1, 1, 0, 0)
        notice().findViewById<View>(R.id.view_client_dialog_callAssistButton).performClick()
        until("call assist") { "Staff is coming" in overhead() }
        assertTrue(requests.any { it.startsWith("POST /api/call-assist") })
    }

    @Test
    fun aPanelTheSystemRecreatesDropsTheKioskItSavedForTheOneItBuildsAgain() {
        // PanelActivity reads this flag at setup, so it is stored first.
        TestCms.prepare(activity.application).edit().putBoolean("online", false).commit()
        val panel = Robolectric.buildActivity(PanelActivity::class.java).setup()
        activity = panel.get()
        activity.setContentView(R.layout.layout_queue_v4)
        show(open("lunch"))

        // the old kiosk's logo and background, still loading, arrive once its view is gone
        panel.recreate()
        // After recreation, the panel's fragment manager holds no fragments, so the kiosk saved
        // before recreation is not restored.
        assertEquals(emptyList<Fragment>(), panel.get().supportFragmentManager.fragments)
    }

    @Test
    fun theQuotaOverlayOfTheConfigGoesOnContinue() {
        // Changes the server's status before show, so the kiosk starts with the queuing quota
        // exceeded.
        status = status.replace("\"queuingQuota\":0", "\"queuingQuota\":1")
        show(open("lunch")) // status.queuingQuotaExceed is true
        val overlay = fragment.requireView().findViewById<View>(R.id.dialog_view_queue_v4_restaurant_capacity_status)
        assertEquals(View.VISIBLE, overlay.visibility)

        // Continue hides the overlay.
        overlay.findViewById<View>(R.id.button_client_quota_exceed_dialog_continue).performClick()
        idle()
        assertTrue(overlay.visibility != View.VISIBLE)
    }
}
