/*
 * Adds an authorized sender from its screen. It first confirms that an invalid sender ID is
 * refused and nothing is saved, then turns the saved sender off, checking the store after each
 * step.
 */
package com.telnotro.app.ui

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.telnotro.app.data.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthorizedSendersScreenTest : ListScreens() {
    @Test
    fun senderAddedInvalidRefusedAndToggled() = withSignedInApp {
        val store = LocalStore(context)
        tap("Authorized Senders")

        tap("Add sender")
        type("Name", "Corner Shop")
        // The dot makes this value fail the rule of 2-15 letters or digits.
        type("Phone or sender ID", "12.34")
        tap("Save")
        awaitShown("Sender ID must be 2-15 letters or digits.")
        // A refused sender leaves the store empty.
        assertTrue(store.loadAuthorizedSenders().isEmpty())

        type("Phone or sender ID", "0712345678")
        tap("Save")
        awaitShown("Sender: 0712345678")
        // A newly saved sender is stored as enabled.
        assertEquals(listOf("0712345678" to true), store.loadAuthorizedSenders().map { it.phone to it.enabled })

        // The first toggle on the screen is this sender's switch, as the store check below
        // confirms.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.onAllNodes(isToggleable()).onFirst().assertIsOff()
        awaitShown("Corner Shop sender disabled.")
        assertEquals(listOf("0712345678" to false), store.loadAuthorizedSenders().map { it.phone to it.enabled })
    }
}
