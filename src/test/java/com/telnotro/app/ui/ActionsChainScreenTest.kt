package com.telnotro.app.ui

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
class ActionsChainScreenTest : OfferScreens() {

    @Test
    fun chainIsEditedReorderedSavedAndBought() {
        signIn()
        BackendStandIn.creditTokens(EMAIL, 5)
        // The returned id is the key for reading this offer's fallback config back through
        // fallbacks.
        val primary = BackendStandIn.seedOffer(EMAIL, "Daily 1GB", 50, "*188*6*1*2#", product = "Primary")
        BackendStandIn.seedOffer(EMAIL, "250MB Daily", 20, "*188*6*1*1#")
        BackendStandIn.seedOffer(EMAIL, "45 Minutes", 22, "*188*6*2*1#", product = "Minutes")
        withApp {
            compose.onNodeWithText("Offers").performScrollTo().performClick()
            waitForText("Daily 1GB")
            // Several nodes may read "Primary"; the first one is taken.
            compose.onAllNodesWithText("Primary")[0].performClick()
            compose.onNodeWithText("Actions").performClick()
            waitForText("For Daily 1GB")

            // Each added offer gets the next number, so after the loop the chain reads "1. 250MB
            // Daily", "2. 45 Minutes".
            for ((name, row) in listOf("250MB Daily" to "1. 250MB Daily", "45 Minutes" to "2. 45 Minutes")) {
                compose.onNodeWithContentDescription("Add offer").performClick()
                waitForText(name)
                compose.onNodeWithText(name).performClick()
                waitForText(row)
            }
            // Moving the first row down swaps the two rows, which makes 45 Minutes row 1.
            compose.onAllNodesWithText("▼")[0].performClick()
            waitForText("1. 45 Minutes")
            compose.onAllNodesWithText("Edit")[0].performClick()
            // The edit form of the new first row has a single toggle. Clicking it marks that entry
            // inactive, which the expected list below shows as "45 Minutes" to false.
            compose.onNode(isToggleable()).performClick()
            compose.onNodeWithText("Save").performClick()
            compose.waitUntil(40_000) {
                shown("Saved and synced.") // reading the screen lets the main looper run the save's main-thread steps
                fallbacks(primary)?.optJSONArray("items")?.let { items ->
                    (0 until items.length()).map { items.getJSONObject(it).let { o -> o.optString("name") to o.optBoolean("active") } }
                } == listOf("45 Minutes" to false, "250MB Daily" to true)
            }
            // The saved config carries a version of at least 1.
            assertTrue(fallbacks(primary)!!.optInt("version") >= 1)
            waitForText("Saved and synced.")

            compose.onAllNodesWithText("Buy")[0].performClick()
            // The purchase can take a while, hence the 90 s limit.
            waitForText("SUCCESSFUL", substring = true, timeoutMs = 90_000)
            assertEquals(listOf(CarrierNetwork.Purchase("45 Minutes", 22, CarrierNetwork.OWN_NUMBER)), CarrierNetwork.purchases)
        }
    }
}
