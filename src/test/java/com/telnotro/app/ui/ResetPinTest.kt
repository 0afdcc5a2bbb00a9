package com.telnotro.app.ui

import androidx.test.core.app.ActivityScenario
import com.telnotro.app.MainActivity
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class ResetPinTest : AccountScreens() {
    @Test
    fun requestsAVerificationCodeForTheAccountEmail() {
        signedInOwner()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("Settings")
            tap("Profile")
            tap("Reset PIN")
            tap("Send")
            await("Verification code sent to your email.")
            assertNotNull(BackendStandIn.codeFor(OWNER))
            await("Verification code")
        }
    }
}
