package com.telnotro.app.ui

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.OfferDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class AutoTopupScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun enabledThenOfferChosenAndSessionCancelled() {
        val store = LocalStore(context)
        val topups = store.localTopups()
        val offers = listOf(OfferDto("o1", "c1", "Daily 1GB", 100, "Data"), OfferDto("o2", "c2", "Weekly 2GB", 100, "Data"))
        withSignedInApp(setUp = {
            store.saveCachedOffers(offers)
            // A KSh 70 payment below two offers at KSh 100: a session that waits for the offer to be chosen.
            topups.setEnabled(true, false)
            topups.consider(offers, "QGH7K2L9", 70, "0712345678")
            topups.setEnabled(false, false)
        }) {
            compose.tap("Auto Topup")
            compose.awaitShown("Inactive")

            compose.onAllNodes(isToggleable()).onFirst().performClick()
            compose.awaitShown("Active")
            assertTrue(topups.enabled() && !topups.enabledPending())

            compose.tap("Choose offer")
            compose.tap("Weekly 2GB  -  KSh 100")
            compose.awaitShown("Change offer")
            assertEquals("o2" to "AWAITING_TOPUP", topups.sessions().single().let { it.offerId to it.status })

            compose.tap("Cancel")
            compose.awaitShown("Cancelled")
            assertEquals("CANCELLED", topups.sessions().single().status)
        }
    }
}
