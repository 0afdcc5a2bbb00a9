/*
 * Checks Quick Dial under the carrier shadow. A malformed customer number blocks the offer and
 * nothing is dialed. A valid number written with spaces is dialed as exactly one purchase in its
 * digits-only form, and the sale then shows up in LocalLedger.
 */
package com.telnotro.app.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.telnotro.app.data.LocalLedger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import stubs.carrier.CarrierNetwork
import stubs.carrier.ShadowCarrierTelephonyManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCarrierTelephonyManager::class])
class QuickDialScreenTest : OfferScreens() {

    @Test
    fun invalidPhoneIsRefusedAndValidPhoneIsDialedAndRecordedAsASale() {
        val app = signIn()
        BackendStandIn.creditTokens(EMAIL, 5)
        BackendStandIn.seedOffer(EMAIL, "250MB Daily", 20, "*188*6*1*1*PH#")
        withApp {
            compose.onNodeWithText("Quick Dial").performScrollTo().performClick()
            waitForText("250MB Daily")

            // Five digits are refused: the error text appears and CarrierNetwork.dialed stays
            // empty.
            compose.onNodeWithText("Customer phone").performTextInput("12345")
            compose.onNodeWithText("250MB Daily").performClick()
            waitForText("Please enter a valid customer phone number before selecting an offer.")
            assertTrue(CarrierNetwork.dialed.isEmpty())

            // Replacement clears "12345" instead of appending to it. The spaces are gone in the
            // recorded purchase, which carries "0712345678".
            compose.onNodeWithText("Customer phone").performTextReplacement("0712 345 678")
            compose.onNodeWithText("250MB Daily").performClick()
            compose.onNodeWithText("Dial").performClick()
            // Only the "Done:" prefix is matched, so the rest of that text does not matter; the
            // wait allows up to 90 seconds.
            waitForText("Done:", substring = true, timeoutMs = 90_000)
            assertEquals(listOf(CarrierNetwork.Purchase("250MB Daily", 20, "0712345678")), CarrierNetwork.purchases)
            // The ledger is polled for up to 10 seconds, since the sale may be written after
            // "Done:" is shown.
            compose.waitUntil(10_000) { LocalLedger.of(app).hasBoughtBefore("0712345678") }
        }
    }
}
