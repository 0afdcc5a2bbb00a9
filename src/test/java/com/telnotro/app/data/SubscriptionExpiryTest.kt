/*
 * Tests SubscriptionExpiry against a fixed now. active picks the expiry of the package that is
 * live from two flag-and-timestamp pairs. remaining and compact turn an expiry into text, and any
 * past or unreadable value counts as nothing left.
 */
package com.telnotro.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.Instant

/** Which package is live and how long it has left. */
class SubscriptionExpiryTest {
    private val now = Instant.parse("2026-06-24T09:00:00Z").toEpochMilli()

    @Test
    fun livePackageAndTimeLeft() {
        // With both flags set, the second expiry is returned; in the next line only the first flag
        // is set, so the first applies.
        assertEquals("2026-06-30T00:00:00", SubscriptionExpiry.active(true, "2026-06-25T00:00:00", true, "2026-06-30T00:00:00", now))
        assertEquals("2026-06-25T00:00:00", SubscriptionExpiry.active(true, "2026-06-25T00:00:00", false, "2026-06-30T00:00:00", now))
        // An expiry one second before now gives no live package.
        assertNull(SubscriptionExpiry.active(true, "2026-06-24T08:59:59", false, null, now))
        // From 09:00 to 12:45 the next day is 27 h 45 min, written as 1 day 3 hrs 45 mins.
        assertEquals("1 day 3 hrs 45 mins remaining", SubscriptionExpiry.remaining("2026-06-25T12:45:00", now))
        // 5 h 47 min; a trailing Z and milliseconds are accepted.
        assertEquals("5h 47m", SubscriptionExpiry.compact("2026-06-24T14:47:00.000Z", now))
        // 30 seconds left is shown as 1m, not 0m.
        assertEquals("1m", SubscriptionExpiry.compact("2026-06-24T09:00:30", now))
    }

    @Test
    fun expiredOrUnreadableCountsAsNothingLeft() {
        assertEquals("0 remaining", SubscriptionExpiry.remaining("2026-06-24T09:00:00", now))
        assertEquals("0 remaining", SubscriptionExpiry.remaining("next week", now))
        // An empty string gives null instead of text.
        assertNull(SubscriptionExpiry.compact("", now))
        assertNull(SubscriptionExpiry.active(true, "garbage", true, null, now))
    }
}
