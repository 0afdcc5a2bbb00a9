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
class OffersScreenTest : OfferScreens() {

    @Test
    fun offersAreListedEditedDeletedAndAdded() {
        signIn()
        // seedOffer returns the id of the new offer.
        val seeded = BackendStandIn.seedOffer(EMAIL, "Daily 1GB", 50, "*180*1*PH#")
        withApp {
            compose.onNodeWithText("Offers").performScrollTo().performClick()
            waitForText("Daily 1GB")

            compose.onNodeWithText("Edit Details").performClick()
            // Replacement clears the old price first. The add form below starts empty, so plain
            // input is enough there.
            compose.onNodeWithText("Price").performTextReplacement("60")
            compose.onNodeWithText("Save").performClick()
            waitForText("Offer updated successfully")
            // The offer card shows the new price once it reloads.
            waitForText("Amount: 60")
            assertEquals(60, offers().single { it.optString("") == seeded }.optInt("price"))

            compose.onNodeWithText("Delete Offer").performClick()
            // This confirms the deletion that Delete Offer asked for.
            compose.onNodeWithText("Delete").performClick()
            waitForText("Offer deleted successfully")
            // Removal at the backend lags behind the message, so it is awaited.
            compose.waitUntil(20_000) { offers().isEmpty() }

            compose.onNodeWithText("+ Add Offer").performClick()
            compose.onNodeWithText("Offer name").performTextInput("Weekly 5GB")
            compose.onNodeWithText("USSD code").performTextInput("*180*5*PH#")
            compose.onNodeWithText("Price").performTextInput("250")
            compose.onNodeWithText("Save").performClick()
            waitForText("Offer created successfully")
            waitForText("Weekly 5GB")
            // Only the new offer remains, with the price entered.
            assertEquals(listOf("Weekly 5GB" to 250), offers().map { it.optString("name") to it.optInt("price") })
        }
    }
}
