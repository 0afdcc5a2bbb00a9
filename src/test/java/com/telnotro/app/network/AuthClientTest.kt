package com.telnotro.app.network

import com.telnotro.app.BuildConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AuthClientTest {
    /**
     * Session tokens are passed to each call, so one client can serve every test.
     */
    private val auth = AuthClient(BuildConfig.TELNOTRO_BASE_URL)

    @Before
    fun setUp() {
        BackendStandIn.start()
        // reset follows start so that users and codes from an earlier test do not carry over.
        BackendStandIn.reset()
    }

    @Test
    fun registersWithAOneTimeCodeSignsInReadsMeAndLogsOut() = runBlocking<Unit> {
        auth.requestRegistrationOtp("ann@shop.test", "0712345678", "Ann", "Lee")
        val code = BackendStandIn.codeFor("ann@shop.test")!!
        val registered = auth.completeRegistration("ann@shop.test", code, "secret1", "Ann", "Lee", "0712345678")

        val signedIn = auth.login("ann@shop.test", "secret1")
        assertEquals(registered.user.id, signedIn.user.id)
        // me returns only the id and the email, which together must match the registered user.
        assertEquals(AuthUser(registered.user.id, "ann@shop.test"), auth.me(signedIn.token))

        auth.logout(signedIn.token)
        // After logout the same token must be refused as a rejected session, not reported as a
        // connection problem.
        assertThrows(SessionRejectedException::class.java) { runBlocking { auth.me(signedIn.token) } }
    }

    @Test
    fun anUnreachableServerIsAConnectionProblemNotARejectedSession() = runBlocking<Unit> {
        // Nothing listens on port 1.
        val failure = runCatching { AuthClient("http://127.0.0.1:1").me("any-token") }.exceptionOrNull()
        // Comparing both facts in one list shows that the failure is not SessionRejectedException
        // and that it carries the connection message.
        assertEquals(listOf(false, "Cannot connect right now"), listOf(failure is SessionRejectedException, failure?.message))
    }

    @Test
    fun resetsThePasswordWithAResetCode() = runBlocking<Unit> {
        BackendStandIn.seedUser("bo@shop.test", "old-pass")
        auth.forgotRequestOtp("bo@shop.test")
        // The reset code is read from codeFor, the same way as a registration code.
        auth.resetPassword("bo@shop.test", BackendStandIn.codeFor("bo@shop.test")!!, "new-pass")

        val wrong = runCatching { auth.login("bo@shop.test", "old-pass") }.exceptionOrNull()
        // The old password now fails with the generic sign-in message.
        assertEquals("Wrong email or password.", wrong?.message)
        assertEquals("bo@shop.test", auth.login("bo@shop.test", "new-pass").user.email)
    }

    @Test
    fun aWrongCodeFailsWithTheServersDetailAndOpensNoAccount() = runBlocking<Unit> {
        auth.requestRegistrationOtp("cy@shop.test", "0700000000", "Cy", "Ode")
        // Issued codes run from 100000 to 999999.
        val failure = runCatching { auth.completeRegistration("cy@shop.test", "000000", "secret1", "Cy", "Ode", "0700000000") }
        // "000000" lies below the issued range, so it can never match; the message is the server's
        // detail passed through.
        assertEquals("The code is wrong or has expired.", failure.exceptionOrNull()?.message)
        // The failed completion must leave no account that accepts the password.
        assertTrue(runCatching { auth.login("cy@shop.test", "secret1") }.isFailure)
    }

    @Test
    fun registersThisPhoneForTheSignedInUser() = runBlocking<Unit> {
        BackendStandIn.seedUser("di@shop.test", "secret1")
        val session = auth.login("di@shop.test", "secret1").token
        // register trades a session token for a device token; phone-side clients elsewhere in
        // these tests take that device token in place of a session.
        val deviceToken = DeviceClient(BuildConfig.TELNOTRO_BASE_URL).register(session)
        assertTrue(deviceToken.isNotBlank())

        val refused = runCatching { DeviceClient(BuildConfig.TELNOTRO_BASE_URL).register("not-a-session") }
        // A bad session gets a fixed message rather than the server's detail.
        assertEquals("This phone could not be registered. Please try again.", refused.exceptionOrNull()?.message)
    }
}
