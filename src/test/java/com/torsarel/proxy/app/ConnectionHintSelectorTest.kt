/*
 * Tests ConnectionHintSelector.select on states built by hint(): which hint wins and its link
 * text, the seven-day window for the expiry reminder, and that TariffInfo.displayExpiry shows day
 * and month only for a valid UTC timestamp ending in Z.
 */
package com.torsarel.proxy.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionHintSelectorTest {
    private val selector = ConnectionHintSelector()

    /**
     * Formats now plus offsetMs in UTC without milliseconds, so utc(DAY) is 24 hours after the
     * test runs.
     */
    private fun utc(offsetMs: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() + offsetMs))

    private fun hint(profile: Boolean = true, all: Boolean = true, count: Int = 0, bw: Int? = null, expiry: String? = null) =
        selector.select(ConnectionHintState(profile, all, count, bw, expiry))

    @Test
    fun hintsFollowThePriorityOrder() {
        assertTrue(hint(profile = false, all = false, bw = 1).body.contains("Укажи данные"))
        assertTrue(hint(all = false, bw = 1).body.contains("список пуст"))
        assertEquals("подпиской!", hint(all = false, count = 1, bw = 5, expiry = utc(DAY)).linkText)
        assertEquals("продлить!", hint(bw = 6, expiry = utc(DAY)).linkText)
        assertTrue(hint().body.contains("Во вкладке"))
    }

    @Test
    fun expiryReminderOnlyWithinSevenDays() {
        // A minute inside seven days gets the reminder, two seconds past them does not; the margin
        // exceeds the up to one second the format drops.
        assertEquals("продлить!", hint(bw = 10, expiry = utc(7 * DAY - 60_000)).linkText)
        assertEquals(null, hint(bw = 10, expiry = utc(7 * DAY + 2_000)).linkText)
        assertEquals(null, hint(bw = 10, expiry = utc(-60_000)).linkText)
        // An impossible month 13 and the text null both count as no date.
        assertEquals(null, hint(bw = 10, expiry = "2026-13-01T00:00:00Z").linkText)
        assertEquals(null, hint(bw = 10, expiry = "null").linkText)
    }

    @Test
    fun tariffExpiryIsShownOnlyForAStrictUtcDate() {
        assertEquals("до 05.03", TariffInfo(10, "2026-03-05T10:00:00Z").displayExpiry())
        assertEquals("", TariffInfo(10, "2026-03-32T10:00:00Z").displayExpiry())
        assertEquals("", TariffInfo(10, "05.03.2026").displayExpiry())
        assertEquals("", TariffInfo(10, null).displayExpiry())
    }

    private companion object {
        const val DAY = 86_400_000L
    }
}
