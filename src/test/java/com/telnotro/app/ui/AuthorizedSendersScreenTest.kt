package com.telnotro.app.ui

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.telnotro.app.data.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthorizedSendersScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun senderAddedInvalidRefusedAndToggled() = withSignedInApp {
        val store = LocalStore(context)
        compose.tap("Authorized Senders")

        compose.tap("Add sender")
        compose.type("Name", "Corner Shop")
        compose.type("Phone or sender ID", "12.34")
        compose.tap("Save")
        compose.awaitShown("Sender ID must be 2-15 letters or digits.")
        assertTrue(store.loadAuthorizedSenders().isEmpty())

        compose.type("Phone or sender ID", "0712345678")
        compose.tap("Save")
        compose.awaitShown("Sender: 0712345678")
        assertEquals(listOf("0712345678" to true), store.loadAuthorizedSenders().map { it.phone to it.enabled })

        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.onAllNodes(isToggleable()).onFirst().assertIsOff()
        compose.awaitShown("Corner Shop sender disabled.")
        assertEquals(listOf("0712345678" to false), store.loadAuthorizedSenders().map { it.phone to it.enabled })
    }
}
