package com.telnotro.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.telnotro.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun registersWithTheCodeSentByEmail() {
        freshBackend()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Create an account")
            compose.type("First name", "Ann")
            compose.type("Last name", "Lee")
            compose.type("Phone", "0712345678")
            compose.type("Email", OWNER)
            compose.type("Password", PASSWORD)
            compose.type("Confirm password", PASSWORD)
            compose.tap("Send code")
            compose.await("Code from your email")
            compose.type("Code from your email", BackendStandIn.codeFor(OWNER)!!)
            compose.tap("Verify and register")
            compose.await("Account created. Please sign in.")
        }
    }
}
