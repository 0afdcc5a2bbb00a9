package com.telnotro.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.telnotro.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class SmartOffersScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun price(master: String) =
        Agent.offers().single { it.optString("smart_offer_id") == master }.optInt("price")

    @Test
    fun smartOfferIsDownloadedAtAnotherPriceRepricedAndSynced() {
        Agent.signIn()
        val master = BackendStandIn.seedSmartOffer("*188*6*1*1*{phone}#", "250MB Daily", "Data", 20)
        compose.onNodeWithText("Smart Offers").performClick()
        compose.waitForText("Selling Price: KSh 20")

        compose.onNodeWithText("Download another smart offer at another price").performClick()
        compose.onNodeWithText("Selling price (default KSh 20)").performTextInput("25")
        compose.onNodeWithText("Download & Set Price").performClick()
        compose.waitForText("Downloaded 250MB Daily at KSh 25")
        compose.waitForText("Selling Price: KSh 25")
        assertEquals(25, price(master))

        compose.onNodeWithText("Modify bundle price").performClick()
        compose.onNodeWithText("Selling price (default KSh 20)").performTextReplacement("30")
        compose.onNodeWithText("Set Selling Price").performClick()
        compose.waitForText("Selling Price: KSh 30")
        assertEquals(30, price(master))

        compose.onNodeWithText("Run bundle again").performClick()
        compose.waitForText("Successfully synced 250MB Daily")
    }
}
