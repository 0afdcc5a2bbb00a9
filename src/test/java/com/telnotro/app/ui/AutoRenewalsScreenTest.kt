package com.telnotro.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.ScheduledRenewal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoRenewalsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun renewal(id: String, offer: String, status: String) =
        ScheduledRenewal(id, "0712345678", "o-$id", offer, "2030-01-01 08:00", 0L, false, 1, status, 0L, null)

    @Test
    fun renewalEditedCancelledAndDeleted() {
        val store = LocalStore(context)
        withSignedInApp(setUp = { store.saveScheduledRenewals(listOf(renewal("a", "Daily 1GB", "SCHEDULED"), renewal("b", "Weekly 5GB", "FAILED"))) }) {
            compose.tap("Auto Renewals")

            compose.tap("Edit")
            compose.type("Time (HH:mm)", "09:30")
            compose.tap("Save")
            compose.awaitShown("Renewal updated")
            val edited = store.loadScheduledRenewals().first { it.id == "a" }
            assertTrue(edited.scheduledDateTime, edited.scheduledDateTime.endsWith(" 09:30"))
            assertEquals("SCHEDULED", edited.status)

            compose.tap("Cancel")
            compose.awaitShown("Renewal cancelled")
            assertEquals("CANCELLED", store.loadScheduledRenewals().first { it.id == "b" }.status)

            compose.tap("Delete")
            compose.awaitShown("Renewal removed")
            assertEquals(listOf("b"), store.loadScheduledRenewals().map { it.id })
        }
    }
}
