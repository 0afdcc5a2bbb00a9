package com.telnotro.app.ui

import androidx.test.core.app.ActivityScenario
import com.telnotro.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordTest : AccountScreens() {
    @Test
    fun resetsThePasswordWithTheEmailedCodeThenSignsInWithIt() {
        freshBackend()
        BackendStandIn.seedUser(OWNER, PASSWORD)
        // use closes the scenario when the block ends.
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Forgot password?")
            type("Email", OWNER)
            tap("Send reset code")
            await("Reset code")
            type("Reset code", BackendStandIn.codeFor(OWNER)!!)
            type("New password", "newsecret")
            tap("Reset password")
            await("Password reset successfully. Please login.")
            type("Password", "newsecret")
            tap("Sign In")
            // The Transaction Center shows only after sign-in succeeds.
            await("Transaction Center")
        }
    }
}
