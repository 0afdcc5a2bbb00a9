package com.telnotro.app.ui

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telnotro.app.MainActivity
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
class ActionsChainScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** The primary's fallback config as the backend holds it. */
    private fun stored(primary: String) = synchronized(BackendStandIn.lock) {
        BackendStandIn.state.userByEmail(Agent.EMAIL)!!.fallbacks[primary]?.toString()
    }?.let { org.json.JSONObject(it) }

    @Test
    fun chainIsEditedReorderedSavedAndBought() {
        Agent.signIn()
        Phone.setUp()
        BackendStandIn.creditTokens(Agent.EMAIL, 5)
        val primary = BackendStandIn.seedOffer(Agent.EMAIL, "Daily 1GB", 50, "*188*6*1*2#", product = "Primary")
        BackendStandIn.seedOffer(Agent.EMAIL, "250MB Daily", 20, "*188*6*1*1#")
        BackendStandIn.seedOffer(Agent.EMAIL, "45 Minutes", 22, "*188*6*2*1#", product = "Minutes")
        compose.onNodeWithText("Offers").performClick()
        compose.waitForText("Daily 1GB")
        compose.onAllNodesWithText("Primary")[0].performClick()
        compose.onNodeWithText("Actions").performClick()
        compose.waitForText("For Daily 1GB")

        for ((name, row) in listOf("250MB Daily" to "1. 250MB Daily", "45 Minutes" to "2. 45 Minutes")) {
            compose.onNodeWithContentDescription("Add offer").performClick()
            compose.waitForText(name)
            compose.onNodeWithText(name).performClick()
            compose.waitForText(row)
        }
        compose.onAllNodesWithText("▼")[0].performClick()
        compose.waitForText("1. 45 Minutes")
        compose.onAllNodesWithText("Edit")[0].performClick()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(20_000) {
            stored(primary)?.optJSONArray("items")?.let { items ->
                (0 until items.length()).map { items.getJSONObject(it).let { o -> o.optString("name") to o.optBoolean("active") } }
            } == listOf("45 Minutes" to false, "250MB Daily" to true)
        }
        assertTrue(stored(primary)!!.optInt("version") >= 1)
        compose.waitForText("Saved and synced.")

        compose.onAllNodesWithText("Buy")[0].performClick()
        compose.waitForText("SUCCESSFUL", substring = true, timeoutMs = 90_000)
        assertEquals(listOf(CarrierNetwork.Purchase("45 Minutes", 22, CarrierNetwork.OWN_NUMBER)), CarrierNetwork.purchases)
    }
}
