package com.telnotro.app.ui

import androidx.test.core.app.ActivityScenario
import com.telnotro.app.MainActivity
import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class SignInTest : AccountScreens() {
    @Test
    fun wrongPasswordIsShownThenTheRightOneSignsInAndRegistersThePhone() {
        freshBackend()
        // /auth/login compares the password exactly, so "wrong" gets 401 with "Wrong email or
        // password."
        BackendStandIn.seedUser(OWNER, PASSWORD)
        ActivityScenario.launch(MainActivity::class.java).use {
            type("Email", OWNER)
            type("Password", "wrong")
            tap("Sign In")
            await("Wrong email or password.")
            // A failed sign-in leaves nothing saved.
            assertNull(AuthStore(context).load())

            type("Password", PASSWORD)
            tap("Sign In")
            await("Transaction Center")
            assertEquals(OWNER, AuthStore(context).load()?.email)
            // A stored device token shows the phone was registered as part of signing in.
            assertNotNull(LocalStore(context).deviceToken())
        }
    }

    @Test
    fun aSavedSessionTheServerRejectsIsSignedOut() {
        freshBackend()
        AuthStore(context).save(OWNER, "expired-token")
        ActivityScenario.launch(MainActivity::class.java).use {
            await("Create an account")
            assertNull(AuthStore(context).load())
        }
    }
}
