package com.telnotro.app.ui

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import com.telnotro.app.execution.Phone
import org.junit.Assert.assertEquals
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
class TokensScreenTest : ListScreens() {
    /** The toast is shown from the main looper, which a plain wait does not turn. */
    private fun awaitToast(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        // Only the newest toast is compared, so an earlier toast cannot satisfy a later wait.
        ShadowToast.getTextOfLatestToast() == text
    }

    @Test
    fun walletShownPromoRedeemedAndUnpaidPlanReported() = withSignedInApp(setUp = {
        BackendStandIn.creditTokens(OWNER, 40)
        BackendStandIn.addPromoCode("WELCOME7", 7)
        Phone.setUp()
    }) {
        tap("Tokens")
        awaitShown("Available credits: 40")
        awaitShown("No daily plan")

        type("Promo code", "NOPE1")
        tap("Redeem")
        awaitToast("This promo code is not valid.")

        type("Promo code", "WELCOME7")
        tap("Redeem")
        awaitToast("Promo applied: 7 days added to your subscription.")
        // "No daily plan" going away shows the 7 promo days took effect.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("No daily plan").fetchSemanticsNodes().isEmpty() }

        // The plan's price goes out over USSD, but the stand-in holds no payment for it: not activated.
        tap("Daily Subscription — KES 30")
        tap("ACTIVATE DAILY SUBSCRIPTION — KES 30")
        // Activation is given up to 60 seconds to report failure.
        awaitShown("Activation failed. Please try again.", 60_000)
        // Exactly one USSD request went out, the plan's, so the failed activation did not dial
        // again.
        assertEquals(listOf("*140*30*0700000000#"), CarrierNetwork.dialed)
    }
}
