package com.telnotro.app.ui

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.telnotro.app.MainActivity

/** Signs the owner in (backend stand-in), starts MainActivity and runs [block] while it is open. */
internal fun withSignedInApp(setUp: () -> Unit = {}, block: () -> Unit) {
    signedInOwner()
    setUp()
    ActivityScenario.launch(MainActivity::class.java).use { block() }
}

/** Waits until [text] shows; on a timeout, fails with the screen's texts. */
internal fun ComposeTestRule.awaitShown(text: String, timeoutMs: Long = 10_000) {
    try {
        waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown; the screen:\n" + onAllNodes(isRoot()).printToString())
    }
}
