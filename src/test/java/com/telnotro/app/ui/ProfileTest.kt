package com.telnotro.app.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.telnotro.app.MainActivity
import com.telnotro.app.data.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AccountScreens() {
    /**
     * Waits until "Lee" is on screen, so that no later step runs before the loaded profile is
     * shown.
     */
    private fun openProfile() {
        tap("Settings")
        tap("Profile")
        await("Lee")
    }

    @Test
    fun loadsTheServerNameAndSavesAnEditThatAReopenReadsBack() {
        signedInOwner()
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            // Checked right after the load and before any edit, so the later "Ann Wanjiru" check
            // can only pass through the Update path.
            assertEquals("Ann Lee", LocalStore(context).loadSettings().ownerName)
            type("Last name", "Wanjiru")
            tap("Update")
            await("Profile updated successfully.")
            assertEquals("Ann Wanjiru", LocalStore(context).loadSettings().ownerName)
            // The Back control is scrolled into view before the click.
            compose.onNodeWithContentDescription("Back").performScrollTo().performClick()
            tap("Profile")
            await("Wanjiru")
        }
    }

    @Test
    fun aSaveTheServerRefusesIsReportedAsAnError() {
        signedInOwner()
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            // reset replaces the whole StandInState, so the session token the app holds no longer
            // maps to a user and PUT /profile gets 401 from Call.user.
            BackendStandIn.reset() // the session is gone on the server
            type("Last name", "Wanjiru")
            tap("Update")
            await("The server did not accept the update; it is saved on this phone only.")
            // Counting the nodes with that text proves the success message never appeared beside
            // the error.
            assertEquals(0, compose.onAllNodesWithText("Profile updated successfully.").fetchSemanticsNodes().size)
        }
    }
}
