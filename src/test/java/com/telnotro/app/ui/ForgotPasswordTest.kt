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
class ForgotPasswordTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun resetsThePasswordWithTheEmailedCodeThenSignsInWithIt() {
        freshBackend()
        BackendStandIn.seedUser(OWNER, PASSWORD)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Forgot password?")
            compose.type("Email", OWNER)
            compose.tap("Send reset code")
            compose.await("Reset code")
            compose.type("Reset code", BackendStandIn.codeFor(OWNER)!!)
            compose.type("New password", "newsecret")
            compose.tap("Reset password")
            compose.await("Password reset successfully. Please login.")
            compose.type("Password", "newsecret")
            compose.tap("Sign In")
            compose.await("Transaction Center")
        }
    }
}
