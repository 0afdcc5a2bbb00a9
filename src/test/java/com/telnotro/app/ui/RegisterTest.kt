package com.telnotro.app.ui

import androidx.test.core.app.ActivityScenario
import com.telnotro.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class RegisterTest : AccountScreens() {
    @Test
    fun registersWithTheCodeSentByEmail() {
        freshBackend()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Create an account")
            type("First name", "Ann")
            type("Last name", "Lee")
            type("Phone", "0712345678")
            type("Email", OWNER)
            type("Password", PASSWORD)
            type("Confirm password", PASSWORD)
            tap("Send code")
            await("Code from your email")
            // codeFor looks the code up under the trimmed, lowercased email; the !! fails the test
            // if no code was issued.
            type("Code from your email", BackendStandIn.codeFor(OWNER)!!)
            tap("Verify and register")
            await("Account created. Please sign in.")
        }
    }
}
