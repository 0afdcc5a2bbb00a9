/*
 * Checks TokenWalletClient and VerifiedPaymentClient against a seeded user. With nothing credited,
 * the wallet snapshot is empty, promo codes and activation fail with fixed messages, and a payment
 * routes as UNPAID. Once tokens, a promo code, wallet funds and a verified payment are seeded,
 * each counts once. Repeat promo codes, routed payments and activations are then refused or
 * flagged as duplicates.
 */
package com.telnotro.app.network

import com.telnotro.app.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class TokenWalletClientTest {
    private val base = BuildConfig.TELNOTRO_BASE_URL
    private lateinit var wallet: TokenWalletClient
    private lateinit var verified: VerifiedPaymentClient

    @Before
    fun setUp() {
        BackendStandIn.start()
        BackendStandIn.reset()
        BackendStandIn.seedUser("ann@shop.test", "secret1")
        val session = BackendStandIn.sessionFor("ann@shop.test")
        wallet = TokenWalletClient(base, session)
        verified = VerifiedPaymentClient(base, session)
    }

    @Test
    fun nothingIsPaidUnlessCredited() {
        // A new user's snapshot holds nothing active and zero counts.
        assertEquals(TokenWalletSnapshot(false, null, false, null, 0, 0, 0), wallet.fetch())
        assertEquals("This promo code is not valid.", assertThrows(IllegalStateException::class.java) { wallet.redeemPromo("FREE7") }.message)
        assertEquals("Activation failed. Please try again.",
            assertThrows(IllegalStateException::class.java) { wallet.activate("daily", "Daily Subscription", 30) }.message)
        // A payment the server has not verified routes as unmatched and UNPAID.
        assertEquals(TokenPaymentRoute(false, null, null, "UNPAID", false), verified.routeTokenPayment("QWE123", 180, "MPESA"))
    }

    @Test
    fun creditsPromoCodesPaymentsAndPlansCountOnceCredited() {
        BackendStandIn.creditTokens("ann@shop.test", 5)
        BackendStandIn.addPromoCode("FREE7", 7)
        BackendStandIn.fundWallet("ann@shop.test", 700)
        BackendStandIn.addVerifiedPayment("QWE123", 180)

        assertEquals(5, wallet.fetch().availableCredits)
        // The lowercase "free7" redeems the code seeded as "FREE7" and grants 7.
        assertEquals(7, wallet.redeemPromo("free7"))
        // A second redemption is refused even in upper case.
        assertEquals("You have already used this promo code.", assertThrows(IllegalStateException::class.java) { wallet.redeemPromo("FREE7") }.message)
        // The wallet was funded with exactly 700, the plan's price.
        assertEquals(true, wallet.activate("1month", "1 Month Subscription", 700).monthlyActive)

        val routed = verified.routeTokenPayment("QWE123", 180, "MPESA")
        // The verified 180 payment maps to the "7days" plan on its first routing.
        assertEquals(listOf(true, "7days", false), listOf(routed.matched, routed.plan, routed.duplicate))
        // Routing the same code again is flagged as a duplicate.
        assertEquals(true, verified.routeTokenPayment("QWE123", 180, "MPESA").duplicate)
        // A second activation fails with the generic message once the 700 has been spent.
        assertEquals("Activation failed. Please try again.",
            assertThrows(IllegalStateException::class.java) { wallet.activate("1month", "1 Month Subscription", 700) }.message)
    }
}
