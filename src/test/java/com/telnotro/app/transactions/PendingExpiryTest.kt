/*
 * Checks that PendingExpiry.sweep fails a PENDING row whose USSD response is marked unverified
 * once its grace has run out. It also checks that writing the row as unverified again starts a
 * fresh grace.
 */
package com.telnotro.app.transactions

import com.telnotro.app.data.LocalStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PendingExpiryTest {

    @Test
    fun anUnverifiedRowFailsAfterItsGraceAndGoingUnverifiedAgainStartsANewGrace() {
        val app = RuntimeEnvironment.getApplication()
        val store = LocalStore(app)
        fun unverified() = store.saveCachedTransactions(JSONArray().put(
            JSONObject().put("provider_code", "QP1").put("status", "PENDING").put("ussd_response", "UNVERIFIED USSD: *188*6#"),
        ).toString())
        fun row() = JSONArray(store.cachedTransactionsJson()).getJSONObject(0)

        unverified()
        // The first sweep sees the row at 10_000. At 14_999 the row is still within its grace, and
        // the sweep at 15_000, 5_000 ms later, fails it.
        assertFalse(PendingExpiry.sweep(app, 10_000L))
        assertFalse(PendingExpiry.sweep(app, 14_999L))
        assertTrue(PendingExpiry.sweep(app, 15_000L))
        assertEquals("FAILED", row().getString("status"))
        // The failed row keeps the USSD text after a " | " separator instead of the unverified
        // marker.
        assertTrue(row().getString("ussd_response").endsWith(" | USSD: *188*6#"))

        // Retried and unverified again: it gets its own grace window.
        unverified()
        // This sweep is only 1_000 ms after the failure, yet the row stays PENDING, so the new
        // grace is counted from this row's own first sighting.
        assertFalse(PendingExpiry.sweep(app, 16_000L))
        assertEquals("PENDING", row().getString("status"))
    }
}
