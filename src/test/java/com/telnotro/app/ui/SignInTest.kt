package com.telnotro.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.telnotro.app.MainActivity
import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun wrongPasswordIsShownThenTheRightOneSignsInAndRegistersThePhone() {
        freshBackend()
        BackendStandIn.seedUser(OWNER, PASSWORD)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.type("Email", OWNER)
            compose.type("Password", "wrong")
            compose.tap("Sign In")
            compose.await("Wrong email or password.")
            assertNull(AuthStore(context).load())

            compose.type("Password", PASSWORD)
            compose.tap("Sign In")
            compose.await("Transaction Center")
            assertEquals(OWNER, AuthStore(context).load()?.email)
            assertNotNull(LocalStore(context).deviceToken())
        }
    }

    @Test
    fun aSavedSessionTheServerRejectsIsSignedOut() {
        freshBackend()
        AuthStore(context).save(OWNER, "expired-token")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await("Create an account")
            assertNull(AuthStore(context).load())
        }
    }
}
