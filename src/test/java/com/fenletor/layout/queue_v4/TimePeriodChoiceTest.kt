/*
 * Checks how TimePeriodFragment and ClientInteractor pick a time period from a config that
 * QueueV4Fixture builds around the current clock. open1 and open2 take tickets now and closed does
 * not. The two listener objects record the outcome: `chosen` is set by onTimePeriodSelected and
 * `closedNotices` is counted by showNonBusinessHourDialog. Each `show` adds a fresh fragment to a
 * fresh activity without a container. A null fragment view therefore means the fragment built no
 * screen and settled the step itself. The last test covers the path before the fragment, where
 * ClientInteractor posts a nonBusinessHour event on EventBus after the pax is set.
 */
package com.fenletor.layout.queue_v4

import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.fenletor.common.R
import com.fenletor.layout.queue_v4.QueueV4Fixture.clock
import com.fenletor.layout.queue_v4.QueueV4Fixture.period
import com.fenletor.layout.queue_v4.client.ClientFragment
import com.fenletor.layout.queue_v4.client.ClientInteractor
import com.fenletor.layout.queue_v4.client.ClientViewModel
import com.fenletor.layout.queue_v4.timeperiod.TimePeriodFragment
import com.fenletor.layout.queue_v4.timeperiod.TimePeriodInteractor
import com.fenletor.model.Category
import com.fenletor.model.Label
import com.fenletor.model.SystemStatus
import com.fenletor.model.TimePeriod
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

/** Records the non-business-hours notice ClientInteractor posts. */
class NonBusinessHourRecorder {
    /**
     * The label of the last notice received; it stays null if no event arrives.
     */
    var message: Label? = null

    /**
     * Receives the notice only while registered, which the last test does inside try/finally.
     */
    @Subscribe
    fun onNotice(event: TimePeriodInteractor.TimePeriodEvent.nonBusinessHour) {
        message = event.message
    }
}

/**
 * The time-period step: only periods taking tickets now count; none gives the non-business-hours
 * notice, one is chosen without a screen, several are offered as cards.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TimePeriodChoiceTest {
    private var chosen: TimePeriod? = null
    private var closedNotices = 0
    /**
     * Records the chosen period; the other steps are ignored here.
     */
    private val enter = object : ClientInteractor.EnterListener {
        override fun onEnter(pax: Int) {}
        override fun onTimePeriodSelected(timePeriod: TimePeriod) { chosen = timePeriod }
        override fun onCategorySelected(selectedCategories: Array<Category>) {}
        override fun onSubCategorySelected(saveList: CopyOnWriteArrayList<Category>, subCategories: Array<Category>, tag: String, title: Label) {}
    }
    /**
     * Counts closed notices; the other callbacks do nothing.
     */
    private val client = object : ClientInteractor.Listener {
        override fun onBackPressed() {}
        override fun removeViewList() {}
        override fun updateBlockView(status: Boolean) {}
        override fun updateView(viewModel: ClientViewModel) {}
        override fun systemStatusReturn(systemStatus: SystemStatus) {}
        override fun showNonBusinessHourDialog() { closedNotices++ }
        override fun updateQuotaExceedView(status: Boolean) {}
    }

    /**
     * Takes tickets and serves from 30 minutes ago until an hour from now.
     */
    private val open1 = period("open1", clock(-30), clock(-30), clock(60))
    /**
     * Has taken tickets since 90 minutes ago, although service starts only in 30 minutes, so it
     * counts as open.
     */
    private val open2 = period("open2", clock(-90), clock(30), clock(120))
    /**
     * Tickets open an hour from now, so it is left out of every choice.
     */
    private val closed = period("closed", clock(60), clock(60), clock(120))

    /**
     * The fixture config gets exactly these periods. commitNow() runs the fragment's creation
     * before returning, so the listeners have already fired when the caller asserts.
     */
    private fun show(vararg periods: TimePeriod): TimePeriodFragment {
        val config = QueueV4Fixture.withPeriods(QueueV4Fixture.config(), *periods)
        val fragment = TimePeriodFragment.newInstance(0, enter, client, config)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(fragment, "timePeriod").commitNow()
        return fragment
    }

    @Test
    fun noOpenPeriodShowsTheClosedNotice() {
        val fragment = show(closed)

        // Exactly one notice, with no period chosen and no screen.
        assertEquals(1, closedNotices)
        assertNull(chosen)
        assertNull(fragment.view)
    }

    @Test
    fun theOnlyOpenPeriodIsChosenWithoutAScreen() {
        val fragment = show(closed, open1)

        assertEquals("open1", chosen?.code)
        assertEquals(0, closedNotices)
        assertNull(fragment.view)
    }

    @Test
    fun severalOpenPeriodsAreOfferedAsCards() {
        val view = requireNotNull(show(open1, closed, open2).view)

        assertNull(chosen)
        // Two cards, for open1 and open2; closed is filtered out even though it sits between them.
        assertEquals(2, view.findViewById<RecyclerView>(R.id.recyclerView_client_choices).adapter?.itemCount)
        assertEquals("Choose a period", view.findViewById<TextView>(R.id.textView_client_selection_titleEn).text.toString())
    }

    @Test
    fun afterThePaxWithNoOpenPeriodTheKioskPostsTheClosedNotice() {
        // Unregistered in finally so the recorder does not stay subscribed to the default bus
        // after this test.
        val recorder = NonBusinessHourRecorder()
        EventBus.getDefault().register(recorder)
        try {
            val config = QueueV4Fixture.withPeriods(QueueV4Fixture.config(), closed)
            // The interactor gets a bare ClientFragment and the fixture's ticket detail. pax is
            // set before request(), which runs the period step.
            val interactor = ClientInteractor(ClientFragment(), config, config.customize.signage.ticketDetail)
            interactor.pax = 2

            interactor.request()
            // Runs anything request() posted to the main looper before the recorder is read.
            shadowOf(Looper.getMainLooper()).idle()

            assertEquals("Closed now", recorder.message?.en) // label "sys-non-business-hours"
            assertTrue(interactor.timePeriod == null)
        } finally {
            EventBus.getDefault().unregister(recorder)
        }
    }
}
