/*
 * Drives the auto top-up flow through AutoTopupClient, using two identities. The shop user, with a
 * session token, enables the feature, chooses an offer and cancels; the phone, with a device token
 * and a null session, lists ready sessions and claims them. Payments arrive through
 * BackendClient.submitPayment with the phone's device token. A payment below an offer's price
 * opens a watching session, and a later payment that covers the rest moves it to TOPUP_RECEIVED. A
 * SUCCESSFUL report for the first payment's code then moves the session into history as DELIVERED.
 */
package com.telnotro.app.network

import com.telnotro.app.BuildConfig
import com.telnotro.app.sms.ParsedPayment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AutoTopupClientTest {
    private val base = BuildConfig.TELNOTRO_BASE_URL
    private lateinit var user: AutoTopupClient
    private lateinit var device: String
    private lateinit var offerId: String

    @Before
    fun setUp() {
        BackendStandIn.start()
        BackendStandIn.reset()
        BackendStandIn.seedUser("ann@shop.test", "secret1")
        offerId = BackendStandIn.seedOffer("ann@shop.test", "1GB 1 day", 50, "*544*1#")
        user = AutoTopupClient(base, BackendStandIn.sessionFor("ann@shop.test"))
        device = BackendStandIn.deviceTokenFor("ann@shop.test")
    }

    /**
     * Every payment comes from the same customer phone, so the second payment adds to the session
     * the first one opened.
     */
    private fun pay(code: String, amount: Int) = BackendClient(base, device).submitPayment(ParsedPayment(
        transactionCode = code, amount = amount, customerPhone = "0712345678", customerName = "JANE DOE",
        sender = "MPESA", rawMessage = "$code Confirmed. Ksh$amount.00 received from JANE DOE 0712345678.",
    ))

    @Test
    fun anUnmatchedPaymentIsToppedUpClaimedAndDelivered() {
        // setEnabled returns the updated settings, which must read enabled.
        assertEquals(true, user.setEnabled(true).enabled)
        pay("SLK1AAAAAA", 30)
        val session = user.page().watching.single()
        assertEquals("UNMATCHED_PAYMENT", session.status)

        // Worked: the offer costs 50 and 30 was paid, so 20 remains.
        assertEquals(20, user.chooseOffer(session.id, offerId).watching.single().remaining)
        // The 20 paid here covers exactly the remainder.
        pay("SLK1BBBBBB", 20)
        assertEquals("TOPUP_RECEIVED", user.page().watching.single().status)

        // A null session with a device token gives the phone-side client.
        val phone = AutoTopupClient(base, null, device)
        assertEquals(listOf(session.id), phone.ready())
        // The delivery carries the first payment's code, the customer phone and the chosen offer.
        assertEquals(TopupDelivery(session.id, "SLK1AAAAAA", "0712345678", offerId), phone.claim(session.id))
        // Reporting against the first payment's code is what completes the delivery.
        SmartOfferExecutionClient(base, null, device).reportStateByCode("SLK1AAAAAA", "SUCCESSFUL", attempts = 1, evidence = "Done")

        val page = user.page()
        // Watching 0, completed 1 and a single DELIVERED history entry.
        assertEquals(listOf(0, 1, "DELIVERED"), listOf(page.watchingCount, page.completedCount, page.history.single().status))
    }

    @Test
    fun aCancelledSessionCannotBeCancelledAgain() {
        user.setEnabled(true)
        pay("SLK1AAAAAA", 30)
        val id = user.page().watching.single().id
        assertEquals("CANCELLED", user.cancel(id).history.single().status)

        // A second cancel throws, with the message the user sees.
        val again = assertThrows(IllegalStateException::class.java) { user.cancel(id) }
        assertEquals("This top-up can no longer be cancelled.", again.message)
        // claim returns null for a cancelled session, so the phone has nothing to deliver.
        assertEquals(null, AutoTopupClient(base, null, device).claim(id))
    }

    @Test
    fun aBaseUrlEndingInASlashReachesAutoTopup() {
        // A trailing slash on the base URL must still reach the auto top-up endpoints.
        assertEquals(true, AutoTopupClient("$base/", BackendStandIn.sessionFor("ann@shop.test")).setEnabled(true).enabled)
    }
}
