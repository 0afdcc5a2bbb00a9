/*
 * Edits the Successful Response auto reply, then turns it off, checking the store after each step.
 */
package com.telnotro.app.ui

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.telnotro.app.data.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoRepliesScreenTest : ListScreens() {
    @Test
    fun templateEditedAndToggled() = withSignedInApp {
        val store = LocalStore(context)
        tap("Auto Replies")

        tap("Successful Response")
        // The placeholders in angle brackets are stored exactly as typed.
        type("Message", "Thanks <firstName>, <offerName> is on its way.")
        tap("Save")
        awaitShown("Successful Response saved.")
        assertEquals("Thanks <firstName>, <offerName> is on its way.", store.loadAutoReplyActions().first { it.id == "successful_response" }.message)

        compose.onAllNodes(isToggleable()).onFirst().performClick()
        val saved = store.loadAutoReplyActions().first { it.id == "successful_response" }
        // Turning the reply off keeps the edited message and changes only the enabled flag.
        assertEquals(false to "Thanks <firstName>, <offerName> is on its way.", saved.enabled to saved.message)
    }
}
