package com.telnotro.app.ui

import android.app.Application
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.telnotro.app.data.AuthStore
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendStandIn

/** The signed-in agent of the offer screen tests, on a fresh backend stand-in. */
internal object Agent {
    const val EMAIL = "agent@example.com"

    fun signIn(): Application {
        val app = RuntimeEnvironment.getApplication()
        BackendStandIn.start()
        BackendStandIn.reset()
        BackendStandIn.seedUser(EMAIL, "secret12")
        AuthStore(app).save(EMAIL, BackendStandIn.sessionFor(EMAIL))
        return app
    }

    /** The agent's offers as the backend holds them. */
    fun offers(): List<JSONObject> = synchronized(BackendStandIn.lock) {
        BackendStandIn.state.userByEmail(EMAIL)!!.offers.values.map { JSONObject(it.toString()) }
    }

    /** The agent's switching rules as the backend holds them. */
    fun rules(): List<JSONObject> = synchronized(BackendStandIn.lock) {
        BackendStandIn.state.userByEmail(EMAIL)!!.rules.values.map { JSONObject(it.toString()) }
    }
}

/** Waits (up to [timeoutMs]) until a node shows [text]; prints the screen when it does not. */
internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    try {
        waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        println(onAllNodes(isRoot()).printToString(maxDepth = 100))
        throw e
    }

/** A phone screen tall enough for a whole offer card and its buttons. */
internal const val TALL = "w400dp-h900dp"
