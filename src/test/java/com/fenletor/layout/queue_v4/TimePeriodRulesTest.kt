package com.fenletor.layout.queue_v4

import com.fenletor.layout.queue_v4.QueueV4Fixture.clock
import com.fenletor.layout.queue_v4.QueueV4Fixture.period
import com.fenletor.model.Label
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Extension.kt: the time windows ("HH:mm", start inclusive, end exclusive, crossing midnight when
 * the end is not after the start) and the label lookup. Windows are placed round the current time.
 */
class TimePeriodRulesTest {

    @Test
    fun aWindowIsOpenFromItsStartUntilJustBeforeItsEnd() {
        assertTrue(isDuring(clock(-60), clock(60)))
        assertTrue(isDuring(clock(0), clock(60)))     // start inclusive
        assertFalse(isDuring(clock(-60), clock(0)))   // end exclusive
        assertFalse(isDuring(clock(60), clock(120)))  // not yet open
        assertFalse(isDuring(clock(-120), clock(-60))) // already closed
    }

    @Test
    fun aWindowEndingBeforeItStartsRunsOverMidnight() {
        // e.g. 22:00-02:00: open from its start through midnight up to its end
        assertTrue(isDuring(clock(-60), clock(-120)))
        assertFalse(isDuring(clock(60), clock(-60)))
    }

    @Test
    fun equalStartAndEndMeanTheWholeDay() {
        assertTrue(isDuring(clock(60), clock(60)))
        assertTrue(isDuring(clock(-60), clock(-60)))
    }

    @Test
    fun ticketsAreTakenFromGetFromWhileServiceStartsAtFrom() {
        // taking tickets for an hour already; service starts in an hour
        val early = period("early", getFrom = clock(-60), from = clock(60), to = clock(120))
        assertTrue(isAvailable(early))
        assertFalse(isStarted(early))

        val serving = period("serving", getFrom = clock(-60), from = clock(-30), to = clock(60))
        assertTrue(isAvailable(serving))
        assertTrue(isStarted(serving))

        val later = period("later", getFrom = clock(60), from = clock(90), to = clock(120))
        assertFalse(isAvailable(later))
    }

    @Test
    fun onlyPeriodsOpenNowAreOffered() {
        val periods = arrayOf(
            period("closed", clock(-180), clock(-180), clock(-60)),
            period("open", clock(-30), clock(-30), clock(30)),
            period("notYet", clock(60), clock(60), clock(120))
        )
        assertEquals(listOf("open"), periods.filter { isAvailable(it) }.map { it.code })
    }

    @Test
    fun aMissingLabelShowsItsKey() {
        val labels = mapOf("sys-title-pax" to Label("Persons", "人數", "人数"))

        assertEquals("Persons", labels.find("sys-title-pax").en)
        assertEquals(Label("sys-x", "sys-x", "sys-x"), labels.find("sys-x"))
        // the plain form ClientInteractor calls gives the same answers
        assertEquals(labels.find("sys-title-pax"), find(labels, "sys-title-pax"))
        assertEquals(Label("sys-x", "sys-x", "sys-x"), find(labels, "sys-x"))
    }
}
