package com.telnotro.app.ui

import android.app.AlarmManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telnotro.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class AutomaticSwitchingScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun ruleIsSavedWithItsAlarmToggledAndDeleted() {
        val app = Agent.signIn()
        val offer = BackendStandIn.seedOffer(Agent.EMAIL, "Daily 1GB", 50, "*188*6*1*2#")
        compose.onNodeWithText("Offers").performClick()
        compose.waitForText("Daily 1GB")
        compose.onNodeWithText("Automatic Switching").performClick()
        compose.onNodeWithText("+ New Rule").performClick()
        compose.waitForText("Variant A offer: Choose")
        compose.waitUntil(20_000) {
            if (compose.onAllNodes(hasText("No offers")).fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText("No offers").performClick()
            compose.onNodeWithText("Variant A offer: Choose").performClick()
            compose.onAllNodes(hasText("Daily 1GB")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Daily 1GB").performClick()
        compose.onNodeWithText("Save Rule").performClick()
        compose.waitForText("Turn off")
        val rule = Agent.rules().single()
        assertEquals(offer to true, rule.optString("primary_offer_id") to rule.optBoolean("active"))
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())

        compose.onNodeWithText("Turn off").performClick()
        compose.waitForText("Turn on")
        compose.waitUntil(20_000) { Agent.rules().single().optBoolean("active") == false }

        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Rule deleted")
        compose.waitUntil(20_000) { Agent.rules().isEmpty() }
    }
}
