package com.telnotro.app.ui

import android.app.Application
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.telnotro.app.MainActivity
import com.telnotro.app.data.AuthStore
import com.telnotro.app.execution.Phone
import org.json.JSONObject
import org.junit.Rule
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn

/**
 * Shared steps of the offer screen tests: a fresh backend stand-in and carrier, a signed-in agent,
 * MainActivity started after that, and waiting on its screens. The screen is tall enough for a
 * whole offer card and its buttons.
 */
@Config(qualifiers = "w400dp-h900dp")
abstract class OfferScreens {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Fresh stand-ins, the phone with the carrier's SIM, and the agent signed in. */
    protected fun signIn(): Application {
        // The phone is set up first. Its application is also the context the session is saved in,
        // and it is returned for tests that need system services.
        val app = Phone.setUp()
        BackendStandIn.start()
        BackendStandIn.reset()
        BackendStandIn.seedUser(EMAIL, "secret12")
        AuthStore(app).save(EMAIL, BackendStandIn.sessionFor(EMAIL))
        return app
    }

    /** Starts MainActivity and runs [block] while it is open. */
    protected fun withApp(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { block() }

    /** The agent's offers as the backend holds them. */
    protected fun offers(): List<JSONObject> = synchronized(BackendStandIn.lock) {
        BackendStandIn.state.userByEmail(EMAIL)!!.offers.values.map { JSONObject(it.toString()) }
    }

    /** The agent's switching rules as the backend holds them. */
    protected fun rules(): List<JSONObject> = synchronized(BackendStandIn.lock) {
        BackendStandIn.state.userByEmail(EMAIL)!!.rules.values.map { JSONObject(it.toString()) }
    }

    /** The fallback config of [primary] as the backend holds it. */
    protected fun fallbacks(primary: String): JSONObject? = synchronized(BackendStandIn.lock) {
        // Null when the primary offer has no fallback config yet.
        BackendStandIn.state.userByEmail(EMAIL)!!.fallbacks[primary]?.let { JSONObject(it.toString()) }
    }

    /** Waits (up to [timeoutMs]) until a node shows [text]; prints the screen when it does not. */
    protected fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) {
        try {
            compose.waitUntil(timeoutMs) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            // The tree is printed to a depth of 100 before the original timeout is rethrown.
            println(compose.onAllNodes(isRoot()).printToString(maxDepth = 100))
            throw e
        }
    }

    /**
     * A single check with no waiting, meant for use inside waitUntil conditions.
     */
    protected fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    companion object {
        const val EMAIL = "agent@example.com"
    }
}
