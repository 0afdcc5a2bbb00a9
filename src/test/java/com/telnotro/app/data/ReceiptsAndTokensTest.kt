/*
 * Tests how LocalStore ties a USSD result to a queued payment. recordUssdResult updates the cached
 * receipt row, spends one token per code and writes a LocalLedger entry priced from the cached
 * offer. The token balance also gates owner marks and canProcessUssd. Local token uses not yet
 * reported are subtracted from any balance the server sends. With no tokens left, an unexpired
 * cached subscription still lets processing go on.
 */
package com.telnotro.app.data

import com.telnotro.app.network.OfferDto
import com.telnotro.app.sms.ParsedPayment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The receipt cache, USSD results on it, the owner's mark and the token gate in [LocalStore]. */
@RunWith(RobolectricTestRunner::class)
class ReceiptsAndTokensTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = LocalStore(ctx)

    /**
     * A payment from a fixed phone whose raw message only carries the code.
     */
    private fun pay(code: String, amount: Int) =
        ParsedPayment(transactionCode = code, amount = amount, customerPhone = "0712345678", customerName = "AMINA", sender = "MPESA", rawMessage = "$code Confirmed.")

    /**
     * Reads the status of the receipt row that queuePayment created for the code.
     */
    private fun status(code: String) = store.cachedTransactionRow("local_$code")?.optString("status")

    @Test
    fun ussdResultUpdatesReceiptLedgerAndToken() {
        store.saveCachedOffers(listOf(OfferDto("o1", "*188*1#", "1GB Daily", 50, "Data", commission = 5.0)))
        store.saveTokenBalance(3)
        store.queuePayment(pay("RU1", 50))
        // Naming o1 lets the ledger entry take that offer's name and its 5.0 commission.
        store.recordUssdResult("RU1", "SUCCESSFUL", "You have bought 1GB", offerId = "o1")

        val row = store.cachedTransactionRow("local_RU1")!!
        assertEquals("SUCCESSFUL", row.optString("status"))
        assertEquals("You have bought 1GB", row.optString("ussd_response"))
        // 3 - 1: a single token is spent for this success.
        assertEquals(2, store.loadTokenBalance())
        val entry = LocalLedger.of(ctx).entriesSince(0).single { it.code == "RU1" }
        assertEquals(listOf("1GB Daily", "0712345678", "PRIMARY"), listOf(entry.offerName, entry.phone, entry.designation))
        assertEquals(5.0, entry.commission, 0.0)
    }

    @Test
    fun aSuccessCountsOnceAndOnlyACorrectionUndoesIt() {
        store.saveTokenBalance(3)
        store.queuePayment(pay("RU2", 20))
        store.recordUssdResult("RU2", "SUCCESSFUL", "Done")
        // A repeated success spends no second token and writes no second ledger row.
        store.recordUssdResult("RU2", "SUCCESSFUL", "Done again")
        assertEquals(2, store.loadTokenBalance())
        assertEquals(1, LocalLedger.of(ctx).entriesSince(0).count { it.code == "RU2" })
        // A later failure does not overturn a recorded success unless it is flagged as a
        // correction.
        store.recordUssdResult("RU2", "FAILED", "Late failure")
        assertEquals("SUCCESSFUL", status("RU2"))
        store.recordUssdResult("RU2", "FAILED", "Owner correction", correction = true)
        assertEquals("FAILED", status("RU2"))
        // A fallback run earns no commission.
        store.queuePayment(pay("RU3", 20))
        // ranOfferName and ranPrice record that a different offer ran; the entry takes price 10,
        // the FALLBACK designation and zero commission.
        store.recordUssdResult("RU3", "SUCCESSFUL", "Done", ranOfferName = "100 SMS", ranPrice = 10)
        val e = LocalLedger.of(ctx).entriesSince(0).single { it.code == "RU3" }
        assertEquals(listOf("FALLBACK", 10, 0.0), listOf(e.designation, e.amount, e.commission))
    }

    @Test
    fun ownerMarksASaleSuccessful() {
        store.saveTokenBalance(1)
        store.queuePayment(pay("OW1", 20))
        assertTrue(store.mayMarkSuccessful("OW1"))
        store.markOwnerSuccessful("OW1")
        assertTrue(store.isOwnerSuccessful("OW1"))
        assertEquals("SUCCESSFUL", status("OW1"))
        assertEquals("Marked successful by you.", store.cachedTransactionRow("local_OW1")!!.optString("ussd_response"))
        // Marking spent the last token: 1 - 1 = 0.
        assertEquals(0, store.loadTokenBalance())
        // Out of tokens: only a code whose token is already spent may still be marked.
        assertTrue(store.mayMarkSuccessful("OW1"))
        assertFalse(store.mayMarkSuccessful("OW2"))
    }

    @Test
    fun tokenGateStaysInForce() {
        assertFalse(store.canProcessUssd())
        store.consumeToken("TG1") // recorded, but the balance stays at 0
        assertEquals(0, store.loadTokenBalance())
        assertFalse(store.canProcessUssd())
        store.saveTokenBalance(5) // the server's 5 less the unreported TG1
        assertEquals(4, store.loadTokenBalance())
        // Once TG1 is reported, the server's balance is taken as it is.
        store.markTokenUseReported("TG1")
        store.saveTokenBalance(5)
        assertEquals(5, store.loadTokenBalance())
        assertTrue(store.canProcessUssd())

        store.saveTokenBalance(0)
        // With a balance of 0, only an expiry still in the future allows processing.
        store.saveCachedSubscriptionStatus(true, "2999-01-01T00:00:00")
        assertTrue(store.canProcessUssd())
        store.saveCachedSubscriptionStatus(true, "2001-01-01T00:00:00")
        assertFalse(store.canProcessUssd())
    }
}
