package com.telnotro.app.ui

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.telnotro.app.data.AuthStore
import org.junit.Rule
import stubs.backend.BackendStandIn

/**
 * Shared steps of the account screen tests: a fresh backend stand-in, a signed-in owner, and
 * typing, tapping and waiting on the screens of the activity each test launches.
 */
abstract class AccountScreens {
    /**
     * An empty compose rule launches nothing; it attaches to whichever activity the test starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    protected fun type(label: String, text: String) {
        // The node must carry the label and also accept text, so a plain caption with the same
        // words is never picked. The field's whole content is replaced.
        compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(text)
    }

    protected fun tap(text: String) {
        // Requiring a click action skips non-clickable text with the same words. Exactly one node
        // must match, or the scroll fails.
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    }

    /** Waits (up to 10 s: the screens call the stand-in off the main thread) until [text] shows. */
    protected fun await(text: String) {
        // Matches the whole text, not a part of it.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    companion object {
        const val OWNER = "owner@example.com"
        const val PASSWORD = "secret1"

        val context: Context get() = ApplicationProvider.getApplicationContext()

        /** Starts the stand-in with no state left from an earlier test. */
        fun freshBackend() {
            BackendStandIn.start()
            BackendStandIn.reset()
        }

        /** Seeds the owner's account and saves a session for it, as an earlier sign-in would. */
        fun signedInOwner() {
            freshBackend()
            BackendStandIn.seedUser(OWNER, PASSWORD, "Ann", "Lee", "0712345678")
            AuthStore(context).save(OWNER, BackendStandIn.sessionFor(OWNER))
        }
    }
}
