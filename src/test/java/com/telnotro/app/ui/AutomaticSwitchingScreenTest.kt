package com.telnotro.app.ui

import android.app.AlarmManager
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AutomaticSwitchingScreenTest : OfferScreens() {

    @Test
    fun ruleIsSavedWithItsAlarmToggledAndDeleted() {
        // The returned application is used later to reach the AlarmManager shadow.
        val app = signIn()
        val offer = BackendStandIn.seedOffer(EMAIL, "Daily 1GB", 50, "*188*6*1*2#")
        withApp {
            compose.onNodeWithText("Offers").performScrollTo().performClick()
            waitForText("Daily 1GB")
            compose.onNodeWithText("Automatic Switching").performClick()
            compose.onNodeWithText("+ New Rule").performClick()
            // On each poll, a "No offers" picker is dismissed if it is showing and the variant A
            // picker is opened again. This repeats until the offers have loaded and Daily 1GB
            // appears.
            compose.waitUntil(20_000) {
                if (shown("No offers")) compose.onNodeWithText("No offers").performClick()
                compose.onNodeWithText("Variant A offer: Choose").performClick()
                shown("Daily 1GB")
            }
            compose.onNodeWithText("Daily 1GB").performClick()
            compose.onNodeWithText("Save Rule").performClick()
            // The form shows the saved rule's state for 900 ms, then goes back to the list.
            waitForText("is running now", substring = true)
            // Advances the main looper past the 900 ms delay, so the form returns to the list.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            waitForText("Turn off")
            val rule = rules().single()
            // The rule points at the seeded offer and starts out active.
            assertEquals(offer to true, rule.optString("primary_offer_id") to rule.optBoolean("active"))
            // Saving left at least one alarm scheduled.
            assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())

            compose.onNodeWithText("Turn off").performClick()
            waitForText("Turn on")
            // The backend update lags behind the screen, so it is awaited separately.
            compose.waitUntil(20_000) { !rules().single().optBoolean("active") }

            compose.onNodeWithText("Delete").performClick()
            waitForText("Rule deleted")
            // Deletion has reached the backend once the rule list is empty.
            compose.waitUntil(20_000) { rules().isEmpty() }
        }
    }
}
