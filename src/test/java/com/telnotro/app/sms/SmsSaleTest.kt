/*
 * Follows Express sales from a payment SMS to a carrier dial, a reply to the customer, an
 * activity-log entry and a backend sync. It does this for a Send-Money receipt and for Till and
 * PayBill receipts. Advanced mode is off and three tokens are saved, so the phone dials each sale
 * itself. A seeded user with its device token gives the sync a backend account.
 */
package com.telnotro.app.sms

import com.telnotro.app.model.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import stubs.carrier.CarrierNetwork
import stubs.carrier.CarrierNetwork.Purchase
import stubs.carrier.ShadowCarrierTelephonyManager
import stubs.sms.IncomingSms
import stubs.sms.SmsManagerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SmsManagerStandIn::class, ShadowCarrierTelephonyManager::class])
class SmsSaleTest {

    @Test
    fun paymentSmsBecomesADialedRecordedRepliedAndSyncedExpressSale() {
        val kit = SmsKit()
        kit.store.saveSettings(AppSettings(advancedMode = false))
        kit.offers(20) // the carrier's 250MB Daily
        kit.store.saveTokenBalance(3)
        BackendStandIn.seedUser("ann@shop.test", "secret1")
        kit.store.setDeviceToken(BackendStandIn.deviceTokenFor("ann@shop.test"))

        // One Send-Money receipt for Ksh 20, which matches the single offer.
        IncomingSms.broadcast(kit.app, "MPESA", SmsKit.mpesa("SLG1C2D3E4", 20))

        assertTrue(kit.awaitSent("0712345678").contains("was successful"))
        assertTrue(kit.awaitLog("EXPRESS").detail.contains("SUCCESSFUL"))
        assertEquals(listOf(Purchase("250MB Daily", 20, "0712345678")), CarrierNetwork.purchases)
        val synced = kit.await("the sale on the backend") {
            BackendStandIn.transactions("ann@shop.test").singleOrNull()?.takeIf { it.optString("status") == "SUCCESSFUL" }
        }
        // The backend row carries the receipt's transaction code as provider_code.
        assertEquals("SLG1C2D3E4", synced.optString("provider_code"))
    }

    @Test
    fun tillAndPayBillPaymentsBecomeDialedRecordedSales() {
        val kit = SmsKit()
        kit.store.saveSettings(AppSettings(advancedMode = false))
        kit.offers(20, 19) // the carrier's 250MB Daily and 1GB 1 Hour
        kit.store.saveTokenBalance(3)
        BackendStandIn.seedUser("ben@shop.test", "secret1")
        kit.store.setDeviceToken(BackendStandIn.deviceTokenFor("ben@shop.test"))

        // Buy Goods (Till): the payer's number is the recipient.
        IncomingSms.broadcast(kit.app, "MPESA", "SLH1C2D3E4 Confirmed. Ksh20.00 received from JOHN DOE 0712345678 " +
            "on 14/12/26 at 10:15 PM. New Account balance is Ksh1,020.00.")
        // PayBill: the Account Number is the recipient.
        IncomingSms.broadcast(kit.app, "MPESA", "SLJ1C2D3E4 Confirmed. Ksh19.00 received from JANE ROE 0722000111 " +
            "on 14/12/26 at 10:16 PM. Account Number 0733444555 New Utility balance is Ksh5,019.00.")

        // The two receipts may be handled in either order, so the wait counts two successful
        // EXPRESS entries and the purchases are compared as a set. The Ksh 20 sale goes to the
        // payer's number and the Ksh 19 sale to the PayBill account number.
        kit.await("both sales recorded") {
            SmsActivityLog.recent(kit.app).filter { it.result == "EXPRESS" && it.detail.contains("SUCCESSFUL") }.takeIf { it.size == 2 }
        }
        assertEquals(
            setOf(Purchase("250MB Daily", 20, "0712345678"), Purchase("1GB 1 Hour", 19, "0733444555")),
            CarrierNetwork.purchases.toSet(),
        )
        // Two SUCCESSFUL rows under the same account, one per receipt.
        kit.await("both sales on the backend") {
            BackendStandIn.transactions("ben@shop.test").filter { it.optString("status") == "SUCCESSFUL" }
                .takeIf { it.size == 2 }
        }
    }
}
