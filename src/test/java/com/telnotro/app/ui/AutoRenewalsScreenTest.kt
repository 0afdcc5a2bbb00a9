/*
 * Edits, cancels and deletes scheduled renewals that were saved to the local store before the app
 * starts. After each action the test reads the store to see which renewal changed.
 */
package com.telnotro.app.ui

import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.ScheduledRenewal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoRenewalsScreenTest : ListScreens() {
    /**
     * Every renewal shares the same phone and schedule; only the id, the offer name and the status
     * vary. The offer id is built from the id, so "a" gives "o-a".
     */
    private fun renewal(id: String, offer: String, status: String) =
        ScheduledRenewal(id, "0712345678", "o-$id", offer, "2030-01-01 08:00", 0L, false, 1, status, 0L, null)

    @Test
    fun renewalEditedCancelledAndDeleted() {
        val store = LocalStore(context)
        withSignedInApp(setUp = { store.saveScheduledRenewals(listOf(renewal("a", "Daily 1GB", "SCHEDULED"), renewal("b", "Weekly 5GB", "FAILED"))) }) {
            tap("Auto Renewals")

            // tap needs exactly one clickable "Edit", so only one renewal offers it, and the check
            // below shows it is "a".
            tap("Edit")
            type("Time (HH:mm)", "09:30")
            tap("Save")
            awaitShown("Renewal updated")
            val edited = store.loadScheduledRenewals().first { it.id == "a" }
            // Only the time is checked, so the date part may differ. The first argument is the
            // failure message.
            assertTrue(edited.scheduledDateTime, edited.scheduledDateTime.endsWith(" 09:30"))
            assertEquals("SCHEDULED", edited.status)

            tap("Cancel")
            awaitShown("Renewal cancelled")
            // Cancel acted on "b", the FAILED renewal.
            assertEquals("CANCELLED", store.loadScheduledRenewals().first { it.id == "b" }.status)

            tap("Delete")
            awaitShown("Renewal removed")
            // Delete removed "a", leaving only "b".
            assertEquals(listOf("b"), store.loadScheduledRenewals().map { it.id })
        }
    }
}
