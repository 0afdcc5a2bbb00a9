/*
 * Checks how a payment SMS enters the app and the exits it can take before any dial. One message
 * seen by every intake path is handled once. A paused service, an unknown sender, a blacklisted
 * payer, an unpriced amount and a masked payer number each end with their own activity-log result
 * and reply. Results are read through SmsKit's waits, which keep the main looper running so
 * receivers, services and workers get to act.
 */
package com.telnotro.app.sms

import androidx.work.WorkManager
import com.telnotro.app.maintenance.KeepAliveService
import com.telnotro.app.model.BlacklistedCustomer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.sms.IncomingSms
import stubs.sms.SmsManagerStandIn
import stubs.sms.SmsProviderStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SmsManagerStandIn::class])
class SmsIntakeTest {

    @Test
    fun oneSmsFromEveryIntakePathIsHandledOnceAndStopsWithoutTokens() {
        val kit = SmsKit()
        // No tokens are saved, so the single accepted payment stops with No tokens left before any
        // dial.
        kit.offers(50)
        val body = SmsKit.mpesa("SLB1C2D3E4", 50)
        // The keep-alive service watches the inbox; the broadcast and the 15-minute poll see the same SMS.
        Robolectric.buildService(KeepAliveService::class.java).create()
        IncomingSms.broadcast(kit.app, "MPESA", body)
        SmsProviderStandIn.receive(kit.app, "MPESA", body)
        // The periodic worker reads the same SMS that the other paths have already delivered.
        SmsPollingWorker.schedule(kit.app)
        val stopped = kit.awaitLog("NO USSD")
        assertTrue(stopped.detail, stopped.detail.contains("No tokens left"))
        // After its run the poll's next time is a period away.
        kit.await("the inbox poll to run") {
            WorkManager.getInstance(kit.app).getWorkInfosForUniqueWork(SmsPollingWorker.WORK_NAME).get().singleOrNull()
                ?.takeIf { it.nextScheduleTimeMillis > System.currentTimeMillis() + 10 * 60_000 }
        }
        // Exactly one ACCEPTED entry and one pending payment show that the same transaction code,
        // arriving by several paths, was taken in once.
        assertEquals(1, SmsActivityLog.recent(kit.app).count { it.result == "ACCEPTED" })
        assertEquals("SLB1C2D3E4", kit.store.pendingPayments().single().transactionCode)
        // Contacts are auto-saved by default, with the name from the SMS.
        val (name, number) = kit.contacts.phones().single()
        assertTrue(name, name!!.startsWith("JOHN DOE"))
        assertEquals("0712345678", number)
    }

    @Test
    fun pausedServiceSavesThePaymentAndRepliesPaused() {
        val kit = SmsKit()
        // With the service off, the payment is still stored as pending and the customer gets the
        // paused reply.
        kit.store.setServiceOn(false)
        IncomingSms.broadcast(kit.app, "MPESA", SmsKit.mpesa("SLA1B2C3D4", 50))
        val entry = kit.awaitLog("NO USSD")
        assertTrue(entry.detail, entry.detail.contains("service is switched off"))
        assertEquals("SLA1B2C3D4", kit.store.pendingPayments().single().transactionCode)
        assertTrue(kit.awaitSent("0712345678").contains("paused"))
    }

    @Test
    fun unknownSenderIsIgnoredAndBlacklistedCustomerIsRefused() {
        val kit = SmsKit()
        IncomingSms.broadcast(kit.app, "+254700111222", SmsKit.mpesa("SLC1C2D3E4", 50))
        assertTrue(kit.awaitLog("IGNORED").detail.contains("not authorized"))
        // The blacklist entry is added after the first SMS, so the first refusal comes from the
        // unknown sender alone. The second SMS comes from an authorized sender and is refused only
        // because of the payer's number.
        kit.store.saveBlacklistedCustomer(BlacklistedCustomer(id = "b1", phone = "0712345678"))
        IncomingSms.broadcast(kit.app, "MPESA", SmsKit.mpesa("SLD1C2D3E4", 50))
        assertTrue(kit.awaitLog("NO USSD").detail.contains("blacklisted"))
        assertTrue(kit.awaitSent("0712345678").contains("restricted"))
    }

    @Test
    fun amountWithNoOfferRepliesUnavailable() {
        val kit = SmsKit()
        kit.offers(50)
        kit.store.saveTokenBalance(3) // the merchant's bought tokens
        // Tokens are saved, so the only cause left for the refusal is that 77 matches no offer
        // price, since only 50 is offered.
        IncomingSms.broadcast(kit.app, "MPESA", SmsKit.mpesa("SLE1C2D3E4", 77))
        assertTrue(kit.awaitLog("NO USSD").detail.contains("no active offer is priced Ksh 77"))
        assertTrue(kit.awaitSent("0712345678").contains("unavailable"))
    }

    @Test
    fun maskedPayerIsRevealedThroughSafaricom() {
        val kit = SmsKit()
        kit.offers(50)
        IncomingSms.broadcast(kit.app, "MPESA", SmsKit.mpesa("SLF1C2D3E4", 50, phone = "0712***678"))
        // The whole M-PESA message goes to 334, which answers with the full number.
        assertTrue(kit.awaitSent(Unmask.SAFARICOM).startsWith("SLF1C2D3E4 Confirmed"))
        IncomingSms.broadcast(kit.app, Unmask.SAFARICOM, "The number for SLF1C2D3E4 is 0712345678.")
        kit.await("the reveal") { SmsActivityLog.recent(kit.app).firstOrNull { it.result == "UNMASK" && it.detail.contains("revealed") } }
        // numberFor reads the revealed number back from the store by transaction code.
        assertEquals("0712345678", Unmask.numberFor(kit.store, "SLF1C2D3E4"))
    }
}
