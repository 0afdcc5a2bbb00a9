/*
 * Three signed-in tests of the Settings screen. Changed options must come back after the activity
 * is recreated, the dark appearance must be read back from storage rather than memory, and signing
 * out must clear the AuthStore session and return to the sign-in screen.
 */
package com.telnotro.app.ui

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.telnotro.app.MainActivity
import com.telnotro.app.data.AuthStore
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AccountScreens() {
    @Test
    fun changedSettingsAreReadBackAfterARestart() {
        signedInOwner()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tap("Settings")
            tap("Engage bot")
            tap("USSD on SIM 2")
            type("Authorized senders (comma-separated)", "MPESA, 0711000111")
            // recreate destroys and rebuilds the activity, so the switch, the SIM choice and the
            // senders list checked next must be read back rather than held by the old screen.
            scenario.recreate()
            // Combining hasText with isToggleable picks the switch node and not a plain label
            // carrying the same text.
            compose.onNode(hasText("Engage bot") and isToggleable()).performScrollTo().assertIsOn()
            compose.onNodeWithText("USSD on SIM 2").performScrollTo().assertIsSelected()
            await("MPESA, 0711000111")
        }
    }

    @Test
    fun darkAppearanceIsKeptAfterARestart() {
        signedInOwner()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tap("Settings")
            tap("Dark Mode")
            Palette.dark = false // forget the choice in memory: the restart must read it back
            scenario.recreate()
            // Lets the recreated activity compose before Palette.dark is read.
            compose.waitForIdle()
            assertTrue(Palette.dark)
        }
    }

    @Test
    fun signOutReturnsToSignIn() {
        signedInOwner()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Settings")
            tap("Sign Out")
            await("Create an account")
            // A null load proves the stored session was removed, not only that the screen changed.
            assertNull(AuthStore(context).load())
        }
    }
}
