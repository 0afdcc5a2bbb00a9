package com.telnotro.app.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class SmartOffersScreenTest : OfferScreens() {

    /**
     * Finds the account offer whose smart_offer_id is the master id. single() fails on zero copies
     * or on more than one, so a second download must not duplicate the offer.
     */
    private fun price(master: String) = offers().single { it.optString("smart_offer_id") == master }.optInt("price")

    @Test
    fun smartOfferIsDownloadedAtAnotherPriceRepricedAndSynced() {
        signIn()
        val master = BackendStandIn.seedSmartOffer("*188*6*1*1*PH#", "250MB Daily", "Data", 20)
        withApp {
            compose.onNodeWithText("Smart Offers").performScrollTo().performClick()
            waitForText("Selling Price: KSh 20")

            compose.onNodeWithText("Download another smart offer at another price").performClick()
            // 25 is typed into the field whose label names the default of 20, and the download
            // uses 25.
            compose.onNodeWithText("Selling price (default KSh 20)").performTextInput("25")
            compose.onNodeWithText("Download & Set Price").performClick()
            waitForText("Downloaded 250MB Daily at KSh 25")
            waitForText("Selling Price: KSh 25")
            assertEquals(25, price(master))

            compose.onNodeWithText("Modify bundle price").performClick()
            // Replacement clears 25 before 30 is entered.
            compose.onNodeWithText("Selling price (default KSh 20)").performTextReplacement("30")
            compose.onNodeWithText("Set Selling Price").performClick()
            waitForText("Selling Price: KSh 30")
            assertEquals(30, price(master))

            compose.onNodeWithText("Run bundle again").performClick()
            waitForText("Successfully synced 250MB Daily")
        }
    }
}
