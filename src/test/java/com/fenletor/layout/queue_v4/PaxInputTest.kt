/*
 * Drives PaxInteractor key by key with a stub presenter that records each text passed to setPax,
 * and checks the pax string after each sequence. Enter is exercised through validatePax, with a
 * stub EnterListener collecting the parsed count. The last test calls ClientFragment.onEnter
 * directly on a fragment that has only its config set. It counts the Reset events posted on
 * EventBus through ResetCounter, which is registered before each test and unregistered after it,
 * so counts never carry over.
 */
package com.fenletor.layout.queue_v4

import com.fenletor.layout.queue_v4.client.ClientFragment
import com.fenletor.layout.queue_v4.client.ClientInteractor
import com.fenletor.layout.queue_v4.keypad.KeypadView.Key
import com.fenletor.layout.queue_v4.pax.PaxInteractor
import com.fenletor.layout.queue_v4.pax.PaxViewModel
import com.fenletor.model.Category
import com.fenletor.model.Label
import com.fenletor.model.TimePeriod
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

/** Counts the Reset events ClientFragment posts to clear the pax input. */
class ResetCounter {
    /**
     * Number of Reset events received since registration; a fresh counter is made for each test.
     */
    var resets = 0

    @Subscribe
    fun onReset(event: ClientInteractor.MQTTEvent.Reset) {
        resets++
    }
}

/**
 * The pax keypad (PaxInteractor): digits, at most two, no leading zero, backspace, reset, Enter;
 * and the maxRequest limit ClientFragment applies on Enter.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PaxInputTest {
    private val shown = mutableListOf<String>()
    private val entered = mutableListOf<Int>()
    private val presenter = object : PaxInteractor.Presenter {
        // Each call records the text shown, so the tests can see which key presses changed the
        // display.
        override fun setPax(text: String) { shown.add(text) }
        override fun updateView(viewModel: PaxViewModel) {}
        override fun enterButtonOnClick() {}
    }
    private val enter = object : ClientInteractor.EnterListener {
        override fun onEnter(pax: Int) { entered.add(pax) }
        override fun onTimePeriodSelected(timePeriod: TimePeriod) {}
        override fun onCategorySelected(selectedCategories: Array<Category>) {}
        override fun onSubCategorySelected(saveList: CopyOnWriteArrayList<Category>, subCategories: Array<Category>, tag: String, title: Label) {}
    }
    private val interactor = PaxInteractor(presenter)
    private val resets = ResetCounter()

    @Before
    fun register() = EventBus.getDefault().register(resets)

    @After
    fun unregister() = EventBus.getDefault().unregister(resets)

    private fun press(vararg keys: Key) = keys.forEach { interactor.onKeyClicked(it) }
    private fun digit(d: String) = Key.Number(d)

    @Test
    fun digitsAddUpToTwo() {
        // The third digit is ignored and causes no setPax call, so only "1" and "12" are recorded.
        press(digit("1"), digit("2"), digit("3"))
        assertEquals("12", interactor.pax)
        assertEquals(listOf("1", "12"), shown)
    }

    @Test
    fun aLeadingZeroIsIgnoredButALaterZeroCounts() {
        // A zero on an empty input is dropped, leaving "5". After Reset, 9 then 0 gives "90",
        // because a zero that follows a digit counts.
        press(digit("0"), digit("5"))
        assertEquals("5", interactor.pax)
        press(Key.Reset, digit("9"), digit("0"))
        assertEquals("90", interactor.pax)
    }

    @Test
    fun backspaceDropsTheLastDigitAndResetClearsAll() {
        press(digit("4"), digit("2"), Key.Backspace)
        assertEquals("4", interactor.pax)
        // The second backspace empties the input, and the third finds nothing to remove.
        press(Key.Backspace, Key.Backspace)
        assertEquals("", interactor.pax)
        press(digit("7"), digit("1"), Key.Reset)
        assertEquals("", interactor.pax)
        // Reset also pushes the empty text to the presenter.
        assertEquals("", shown.last())
    }

    @Test
    fun enterSendsTheNumberAndNothingWhenEmpty() {
        // With no digits entered, Enter calls no listener.
        interactor.validatePax(enter)
        assertTrue(entered.isEmpty())
        press(digit("1"), digit("0"))
        interactor.validatePax(enter)
        assertEquals(listOf(10), entered)
    }

    @Test
    fun morePersonsThanMaxRequestClearTheInput() {
        val config = QueueV4Fixture.config() // maxRequest 12
        val fragment = ClientFragment().apply { this.config = config }

        // 13 is over the limit of 12, so one Reset is posted to clear the input.
        fragment.onEnter(13)
        assertEquals(1, resets.resets)

        // 12 is accepted: the request path runs (it needs the fragment's views, which a detached
        // fragment lacks) and the input is not cleared
        try {
            fragment.onEnter(12)
        } catch (expected: Exception) {
        }
        assertEquals(1, resets.resets)
    }
}
