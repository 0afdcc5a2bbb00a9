package com.telnotro.app.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.telnotro.app.execution.Phone
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStandIn
import stubs.carrier.CarrierNetwork
import stubs.carrier.ShadowCarrierTelephonyManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCarrierTelephonyManager::class])
class TokensScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The toast is shown from the main looper, which a plain wait does not turn. */
    private fun awaitToast(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    @Test
    fun walletShownPromoRedeemedAndUnpaidPlanReported() = withSignedInApp(setUp = {
        BackendStandIn.creditTokens(OWNER, 40)
        BackendStandIn.addPromoCode("WELCOME7", 7)
        Phone.setUp()
    }) {
        compose.tap("Tokens")
        compose.awaitShown("Available credits: 40")
        compose.awaitShown("No daily plan")

        compose.type("Promo code", "NOPE1")
        compose.tap("Redeem")
        awaitToast("This promo code is not valid.")

        compose.type("Promo code", "WELCOME7")
        compose.tap("Redeem")
        awaitToast("Promo applied: 7 days added to your subscription.")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("No daily plan").fetchSemanticsNodes().isEmpty() }

        // The plan's price goes out over USSD, but the stand-in holds no payment for it: not activated.
        compose.tap("Daily Subscription — KES 30")
        compose.tap("ACTIVATE DAILY SUBSCRIPTION — KES 30")
        compose.awaitShown("Activation failed. Please try again.", 60_000)
        assertEquals(listOf("*140*30*0700000000#"), CarrierNetwork.dialed)
    }
}
