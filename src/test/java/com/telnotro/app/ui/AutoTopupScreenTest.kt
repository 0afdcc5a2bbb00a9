/*
 * Runs the Auto Topup screen on a session created in setUp. The feature is switched on, an offer
 * is chosen for the session, and the session is cancelled. The local topup store is checked after
 * each step.
 */
package com.telnotro.app.ui

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.OfferDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class AutoTopupScreenTest : ListScreens() {
    @Test
    fun enabledThenOfferChosenAndSessionCancelled() {
        val store = LocalStore(context)
        val topups = store.localTopups()
        // Both offers cost 100, so the 70 payment matches neither on its own.
        val offers = listOf(OfferDto("o1", "c1", "Daily 1GB", 100, "Data"), OfferDto("o2", "c2", "Weekly 2GB", 100, "Data"))
        withSignedInApp(setUp = {
            store.saveCachedOffers(offers)
            // A KSh 70 payment below two offers at KSh 100: a session that waits for the offer to be chosen.
            topups.setEnabled(true, false)
            topups.consider(offers, "QGH7K2L9", 70, "0712345678")
            topups.setEnabled(false, false)
        }) {
            tap("Auto Topup")
            awaitShown("Inactive")

            compose.onAllNodes(isToggleable()).onFirst().performClick()
            awaitShown("Active")
            // After the toggle the feature is enabled and no longer pending.
            assertTrue(topups.enabled() && !topups.enabledPending())

            tap("Choose offer")
            // The label is matched exactly, including the two spaces on each side of the dash.
            tap("Weekly 2GB  -  KSh 100")
            awaitShown("Change offer")
            // There is still a single session, now tied to o2 and waiting for the topup.
            assertEquals("o2" to "AWAITING_TOPUP", topups.sessions().single().let { it.offerId to it.status })

            tap("Cancel")
            awaitShown("Cancelled")
            assertEquals("CANCELLED", topups.sessions().single().status)
        }
    }
}
