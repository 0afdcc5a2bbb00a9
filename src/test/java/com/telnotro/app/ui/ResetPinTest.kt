package com.telnotro.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.telnotro.app.MainActivity
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class ResetPinTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun requestsAVerificationCodeForTheAccountEmail() {
        signedInOwner()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Settings")
            compose.tap("Profile")
            compose.tap("Reset PIN")
            compose.tap("Send")
            compose.await("Verification code sent to your email.")
            assertNotNull(BackendStandIn.codeFor(OWNER))
            compose.await("Verification code")
        }
    }
}
