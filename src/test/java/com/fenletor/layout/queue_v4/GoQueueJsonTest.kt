/*
 * Parses the goQueue.json test resource through QueueV4Fixture and checks that renamed keys,
 * numbers written as strings, colour strings and role codes land in the right Config fields. The
 * same Moshi instance also backs an ObjectMapper, whose systemStatusAction reads the MQTT status
 * message. Failure cases edit the raw JSON with replace, so they depend on the exact spelling in
 * the resource. For that reason the removal test first asserts that the key is really gone.
 */
package com.fenletor.layout.queue_v4

import com.fenletor.common.ObjectMapper
import com.fenletor.model.QueueConfig
import com.fenletor.model.SystemRole
import com.fenletor.model.SystemStatusResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Reading goQueue.json into Config through the checked-in Moshi adapters, and the MQTT status
 * payload through ObjectMapper.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GoQueueJsonTest {

    @Test
    fun readsQueueSettingsUnderTheirJsonKeys() {
        val config = QueueV4Fixture.config()
        val queue = config.queue

        assertEquals("42", config.version)
        assertEquals(4000L, queue.messageDlgAutoDismissTimeout)
        assertEquals(12, queue.maxPax)                          // "maxRequest"
        assertEquals("At most 12 persons", queue.maxPaxMsg.en)  // "maxRequestMsg"
        assertEquals("Terms", queue.ticketMsg.en)               // "termsMsg"
        assertEquals("Continue", queue.queuingQuotaExceededDlgBtnText.en)
        assertEquals(30L, queue.idleTimeout)
        assertEquals(0.5f, queue.validSwipeGestureRange, 0f)    // @FloatString "0.5"
        assertEquals(SystemRole.Client, queue.sound.from)       // "C"
        assertEquals(1.25f, queue.sound.speeches[0].rate, 0f)
        assertTrue(config.status.queuingQuotaExceed)
        assertEquals("/img/bg.png", config.customize.clientBackgroundImage)
        assertEquals("Closed now", config.labels.getValue("sys-non-business-hours").en)
    }

    @Test
    fun readsPeriodsAndTheCategoryTree() {
        val queue = QueueV4Fixture.config().queue

        // Periods keep their file order: index 0 is lunch. The two pairs of times come from four
        // differently named keys.
        val lunch = queue.timePeriods[0]
        assertEquals("11:00", lunch.availableTime)   // "getFrom"
        assertEquals("14:30", lunch.unavailableTime) // "getTo"
        assertEquals("11:30", lunch.startTime)       // "from"
        assertEquals("15:00", lunch.endTime)         // "to"
        assertEquals("/img/lunch.png", lunch.iconUrl)
        assertNull(queue.timePeriods[1].preAvailableMsg)
        assertArrayEquals(arrayOf("dine-in", "take-away"), queue.timePeriods[1].categories)

        // dine-in carries its own selection title and two subs, while the second category is a
        // leaf with null sub-categories.
        val dineIn = queue.categories[0]
        assertEquals("Choose a seat", dineIn.selectionTitle?.en)
        assertEquals(listOf("table", "bar"), dineIn.subCategories!!.map { it.code })
        assertNull(queue.categories[1].subCategories)
    }

    @Test
    fun readsColourCodesAsArgb() {
        val signage = QueueV4Fixture.config().customize.signage

        // A six-digit colour gets full alpha, so #FF0000 becomes 0xFFFF0000. An eight-digit colour
        // keeps its leading pair as alpha, as in 0x80112233.
        assertEquals(0xFFFF0000.toInt(), signage.textColor)       // "#FF0000"
        assertEquals(0x80112233.toInt(), signage.subTextColor)    // "#80112233"
        assertEquals(0xFFEEEEEE.toInt(), signage.keypad.backgroundColor.endColor)
        assertEquals(0xFF0D47A1.toInt(), signage.callAssist.pressedBackgroundColor)
    }

    @Test
    fun aBadColourCodeFailsTheWholeConfig() {
        // Only the first colour string is spoiled, yet parsing the whole Config is expected to
        // throw.
        val json = QueueV4Fixture.json().replace("\"#FF0000\"", "\"red-ish\"")

        assertThrows(Exception::class.java) { QueueV4Fixture.config(json) }
    }

    @Test
    fun messageDlgAutoDismissTimeoutIsRequiredAndWrittenBack() {
        // The trailing comma goes with the key so the JSON stays valid. The only change is the
        // missing field, and Moshi reports that as JsonDataException.
        val json = QueueV4Fixture.json().replace("\"messageDlgAutoDismissTimeout\": 4000,", "")
        assertFalse(json.contains("messageDlgAutoDismissTimeout"))
        assertThrows(com.squareup.moshi.JsonDataException::class.java) { QueueV4Fixture.config(json) }

        val adapter = QueueV4Fixture.moshi.adapter(QueueConfig::class.java)
        // Writing the parsed queue and reading it back must keep the timeout under the same key.
        val written = adapter.toJson(QueueV4Fixture.config().queue)
        assertTrue(written.contains("\"messageDlgAutoDismissTimeout\":4000"))
        assertEquals(4000L, adapter.fromJson(written)!!.messageDlgAutoDismissTimeout)
    }

    @Test
    fun systemStatusFlagsAreZeroOrOne() {
        val mapper = ObjectMapper(QueueV4Fixture.moshi)
        val payload = """{"systemStatus":{"service":1,"remote":0,"break":0,"sufficient":1,"callAssist":0,"queuingQuota":1},"actionId":"a1"}"""

        // The status sits under systemStatus; each 0 or 1 becomes a boolean, and the actionId is
        // read alongside it.
        val status = (mapper.systemStatusAction.fromJson(payload) as SystemStatusResponse).message
        assertTrue(status.isServiceEnabled)
        assertFalse(status.isBreakTime)
        assertTrue(status.isSufficientSeat)
        assertTrue(status.isQueuingQuotaExceeded)

        assertThrows(Exception::class.java) {
            // A flag of 2 is neither 0 nor 1 and fails the read.
            mapper.systemStatusAction.fromJson(payload.replace("\"break\":0", "\"break\":2"))
        }
    }
}
