/*
 * Seeds one FAILED renewal in LocalStore before launch. The test then edits it on the Rescheduled
 * Transactions screen: an out-of-range time is refused with the format message, and a valid time
 * reschedules it. The end result is checked both on screen and in storage.
 */
package com.telnotro.app.ui

import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.ScheduledRenewal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RescheduledTransactionsScreenTest : ListScreens() {
    @Test
    fun failedTransactionRescheduled() {
        val store = LocalStore(context)
        // The renewal is saved through setUp before the app starts, so the screen's first load
        // shows its failure reason as "Last Result".
        withSignedInApp(setUp = { store.saveScheduledRenewal(ScheduledRenewal("r1", "0712345678", "o1", "Daily 1GB", "2029-05-01 10:00", 0L, false, 1, "FAILED", 0L, "Insufficient airtime")) }) {
            tap("Rescheduled Transactions")
            awaitShown("Last Result: Insufficient airtime")

            tap("Edit")
            type("Date (yyyy-MM-dd)", "2030-02-03")
            // "25:00" has an hour out of range, so the save is refused.
            type("Time (HH:mm)", "25:00")
            tap("Save")
            awaitShown("Enter the date as yyyy-MM-dd and the time as HH:mm.")
            // Only the time is retyped; the date typed earlier is kept.
            type("Time (HH:mm)", "07:15")
            tap("Save")
            awaitShown("Scheduled for 2030-02-03 07:15")

            // single() also proves the edit added no second renewal, and the status moves from
            // FAILED to SCHEDULED.
            val item = store.loadScheduledRenewals().single()
            assertEquals("2030-02-03 07:15" to "SCHEDULED", item.scheduledDateTime to item.status)
        }
    }
}
