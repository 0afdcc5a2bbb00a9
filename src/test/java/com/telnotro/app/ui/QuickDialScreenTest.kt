package com.telnotro.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.telnotro.app.MainActivity
import com.telnotro.app.data.LocalLedger
import com.telnotro.app.execution.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import stubs.carrier.CarrierNetwork
import stubs.carrier.ShadowCarrierTelephonyManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCarrierTelephonyManager::class], qualifiers = TALL)
class QuickDialScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun invalidPhoneIsRefusedAndValidPhoneIsDialedAndRecordedAsASale() {
        val app = Agent.signIn()
        Phone.setUp()
        BackendStandIn.creditTokens(Agent.EMAIL, 5)
        BackendStandIn.seedOffer(Agent.EMAIL, "250MB Daily", 20, "*188*6*1*1*{phone}#")
        compose.onNodeWithText("Quick Dial").performClick()
        compose.waitForText("250MB Daily")

        compose.onNodeWithText("Customer phone").performTextInput("12345")
        compose.onNodeWithText("250MB Daily").performClick()
        compose.waitForText("Please enter a valid customer phone number before selecting an offer.")
        assertTrue(CarrierNetwork.dialed.isEmpty())

        compose.onNodeWithText("Customer phone").performTextReplacement("0712 345 678")
        compose.onNodeWithText("250MB Daily").performClick()
        compose.onNodeWithText("Dial").performClick()
        compose.waitForText("Done:", substring = true, timeoutMs = 90_000)
        assertEquals(listOf(CarrierNetwork.Purchase("250MB Daily", 20, "0712345678")), CarrierNetwork.purchases)
        compose.waitUntil(10_000) { LocalLedger.of(app).hasBoughtBefore("0712345678") }
    }
}
