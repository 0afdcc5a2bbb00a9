package com.telnotro.app.ui

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.telnotro.app.data.AuthStore
import stubs.backend.BackendStandIn

/** Shared steps of the account screen tests: a fresh backend stand-in, a signed-in owner, typing, tapping, waiting. */
internal const val OWNER = "owner@example.com"
internal const val PASSWORD = "secret1"

internal val context: Context get() = ApplicationProvider.getApplicationContext()

/** Starts the stand-in with no state left from an earlier test. */
internal fun freshBackend() {
    BackendStandIn.start()
    BackendStandIn.reset()
}

/** Seeds the owner's account and saves a session for it, as an earlier sign-in would. */
internal fun signedInOwner() {
    freshBackend()
    BackendStandIn.seedUser(OWNER, PASSWORD, "Ann", "Lee", "0712345678")
    AuthStore(context).save(OWNER, BackendStandIn.sessionFor(OWNER))
}

internal fun ComposeTestRule.type(label: String, text: String) {
    onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(text)
}

internal fun ComposeTestRule.tap(text: String) {
    onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
}

/** Waits (up to 10 s: the screens call the stand-in off the main thread) until [text] shows. */
internal fun ComposeTestRule.await(text: String) {
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
