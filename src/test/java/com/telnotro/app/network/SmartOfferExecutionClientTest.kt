/*
 * Checks SmartOfferExecutionClient in both roles. With a session it reads an order, and with a
 * device token it reports the order's USSD screen and its final state. One path reports by order
 * id after ExecutionLiveClient lists the queued order. The other reports by transaction code
 * together with a chain of attempts. LiveTransactionClient then shows the result in the feed,
 * including the response history and the offer the chain ended on.
 */
package com.telnotro.app.network

import com.telnotro.app.BuildConfig
import com.telnotro.app.execution.ChainAttempt
import com.telnotro.app.sms.ParsedPayment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class SmartOfferExecutionClientTest {
    private val base = BuildConfig.TELNOTRO_BASE_URL
    private lateinit var session: String
    private lateinit var device: String

    @Before
    fun setUp() {
        BackendStandIn.start()
        BackendStandIn.reset()
        BackendStandIn.seedUser("ann@shop.test", "secret1")
        BackendStandIn.seedOffer("ann@shop.test", "1GB 1 day", 50, "*544*1#")
        session = BackendStandIn.sessionFor("ann@shop.test")
        device = BackendStandIn.deviceTokenFor("ann@shop.test")
    }

    /**
     * Each payment of 50 matches the seeded 1GB offer.
     */
    private fun pay(code: String) = BackendClient(base, device).submitPayment(ParsedPayment(
        transactionCode = code, amount = 50, customerPhone = "0712345678", customerName = "JANE DOE",
        sender = "MPESA", rawMessage = "$code Confirmed. Ksh50.00 received from JANE DOE 0712345678.",
    ))

    @Test
    fun reportsAnOrdersScreenAndStateAndTheFeedShowsTheResult() {
        pay("SLK1ABC2DE")
        // The payment creates one queued order, and its id is read from the live execution list.
        val queued = ExecutionLiveClient(base, session).load().single()
        val order = SmartOfferExecutionClient(base, session).getOrder(queued.orderId)
        assertEquals(listOf("1GB 1 day", "0712345678", "50"), listOf(order.offerName, order.customerPhone, "${order.amount}"))

        // A null session with a device token gives the phone-side reporter.
        val exec = SmartOfferExecutionClient(base, null, device)
        assertTrue(exec.reportScreen(order.orderId, listOf("1. Buy for 0712345678")))
        assertTrue(exec.reportState(order.orderId, "SUCCESSFUL", "You have bought 1GB."))
        // "manual_1" is no order the server knows, so reportState returns false.
        assertFalse(exec.reportState("manual_1", "SUCCESSFUL"))

        // The reported state reaches the live execution list.
        assertEquals("SUCCESSFUL", ExecutionLiveClient(base, session).load().single().executionState)
        val row = LiveTransactionClient(base, session).fetch().single()
        // The feed row shows the state, and the reported text is its latest response.
        assertEquals(listOf("SUCCESSFUL", "You have bought 1GB."), listOf(row.status, row.responseHistory.last()))
    }

    @Test
    fun reportsAStateByCodeWithItsChainAndRefusesAnUnknownCode() {
        pay("SLK1ABC2DE")
        val exec = SmartOfferExecutionClient(base, null, device)
        // Two attempts: o1 failed, then o2 succeeded with 500MB at 30.
        val chain = listOf(ChainAttempt("o1", "FAILED", "Not allowed", "1GB 1 day", 50), ChainAttempt("o2", "SUCCESSFUL", "Done", "500MB", 30))
        assertTrue(exec.reportStateByCode("SLK1ABC2DE", "SUCCESSFUL", attempts = 1, chain = chain, evidence = "Done"))
        // An unknown code is refused, and reportStateByCode returns false.
        assertFalse(exec.reportStateByCode("NOSUCHCODE", "FAILED", attempts = 1))

        val row = LiveTransactionClient(base, session).fetch().single()
        // The final offer comes from the successful attempt, 500MB at 30, not from the seeded 1GB
        // offer at 50.
        assertEquals(listOf("500MB", "30"), listOf(row.finalOfferName, "${row.finalOfferPrice}"))
        // The chain attempts keep their reported order.
        assertEquals(listOf("FAILED", "SUCCESSFUL"), row.chainAttempts.map { it.state })
    }
}
