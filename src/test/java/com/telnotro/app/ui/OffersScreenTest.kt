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
class OffersScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun offersAreListedEditedDeletedAndAdded() {
        Agent.signIn()
        val seeded = BackendStandIn.seedOffer(Agent.EMAIL, "Daily 1GB", 50, "*180*1*{phone}#")
        compose.onNodeWithText("Offers").performClick()
        compose.waitForText("Daily 1GB")

        compose.onNodeWithText("Edit Details").performClick()
        compose.onNodeWithText("Price").performTextReplacement("60")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Offer updated successfully")
        compose.waitForText("Amount: 60")
        assertEquals(60, Agent.offers().single { it.optString("") == seeded }.optInt("price"))

        compose.onNodeWithText("Delete Offer").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Offer deleted successfully")
        compose.waitUntil(20_000) { Agent.offers().isEmpty() }

        compose.onNodeWithText("+ Add Offer").performClick()
        compose.onNodeWithText("Offer name").performTextInput("Weekly 5GB")
        compose.onNodeWithText("USSD code").performTextInput("*180*5*{phone}#")
        compose.onNodeWithText("Price").performTextInput("250")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Offer created successfully")
        compose.waitForText("Weekly 5GB")
        assertEquals(listOf("Weekly 5GB" to 250), Agent.offers().map { it.optString("name") to it.optInt("price") })
    }
}
