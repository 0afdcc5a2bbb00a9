package com.telnotro.app.ui

import android.content.Context
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telnotro.app.MainActivity
import com.telnotro.app.data.AuthStore
import org.junit.Rule
import stubs.backend.BackendStandIn

/**
 * Shared steps of the list screen tests: the owner signed in on the backend stand-in, MainActivity
 * launched, and typing, tapping and waiting on its screens.
 */
abstract class ListScreens {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Signs the owner in, runs [setUp], starts MainActivity and runs [block] while it is open. */
    protected fun withSignedInApp(setUp: () -> Unit = {}, block: () -> Unit) {
        BackendStandIn.start()
        // The reset follows the start, so no user or data carries over from an earlier test.
        BackendStandIn.reset()
        BackendStandIn.seedUser(OWNER, "secret-pass-1")
        // The session is saved before launch, so the app opens already signed in.
        AuthStore(context).save(OWNER, BackendStandIn.sessionFor(OWNER))
        // setUp runs before launch, so anything it stores is present when the screens first load.
        setUp()
        // use closes the activity even when the block throws.
        ActivityScenario.launch(MainActivity::class.java).use { block() }
    }

    protected fun type(label: String, text: String) {
        compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(text)
    }

    protected fun tap(text: String) {
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    }

    /** Waits until [text] shows; on a timeout, fails with the screen's texts. */
    protected fun awaitShown(text: String, timeoutMs: Long = 10_000) {
        try {
            // Matches the whole text, not a part of it.
            compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            // The AssertionError carries the printed semantics tree, so a failure shows what the
            // screen held instead.
            throw AssertionError("\"$text\" not shown; the screen:\n" + compose.onAllNodes(isRoot()).printToString())
        }
    }

    companion object {
        const val OWNER = "lists@example.com"

        val context: Context get() = ApplicationProvider.getApplicationContext()
    }
}
