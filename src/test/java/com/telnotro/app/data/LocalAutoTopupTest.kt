/*
 * Tests LocalAutoTopup, which gathers a customer's payments into a session until their total
 * reaches an offer price. It then hands the session out once through claimReady and closes it with
 * onResult. consider returns the reference of the session a payment opened or joined, or null when
 * none applies. Sessions persist in the key-value store, and an optional clock lambda drives
 * expiry.
 */
package com.telnotro.app.data

import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.TopupSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Device-local top-up sessions: a short payment waits for the rest, then goes to the worker. */
@RunWith(RobolectricTestRunner::class)
class LocalAutoTopupTest {
    /**
     * Two Data offers priced at 50 and 100.
     */
    private val offers = listOf(OfferDto("o1", "*188*1#", "1GB Daily", 50, "Data"), OfferDto("o2", "*188*2#", "2GB Daily", 100, "Data"))

    @Test
    fun shortPaymentToppedUpClaimedAndFinished() {
        val topups = LocalStore(RuntimeEnvironment.getApplication()).localTopups()
        topups.setEnabled(true, pending = false)
        // 30 is below the cheapest price of 50, so a session opens under P1.
        assertEquals("P1", topups.consider(offers, "P1", 30, "0712345678"))
        // The same phone, written in international form, joins P1's session.
        assertEquals("P1", topups.consider(offers, "P2", 25, "+254 712 345 678"))
        assertEquals("P1", topups.consider(offers, "p2", 25, "0712345678")) // the same payment never counts twice
        val s = topups.sessions().single()
        // 30 + 25 = 55 reaches the 50 offer with 5 over, and P2 is recorded as the top-up.
        assertEquals(listOf("TOPUP_RECEIVED", 55, 5, listOf("P2")), listOf(s.status, s.combined, s.excess, s.topupReferences))

        // claimReady hands a ready session out only once; the second call returns nothing, so it
        // is never dialled twice.
        assertEquals(listOf(LocalAutoTopup.Ready(s.id, "P1", "0712345678", "o1")), topups.claimReady())
        assertTrue(topups.claimReady().isEmpty())
        topups.onResult("P1", "SUCCESSFUL", "You have bought 1GB")
        assertEquals("SUCCESSFUL" to "You have bought 1GB", topups.finished("P1"))
        assertNotNull(topups.sessions().single().completedAt)
    }

    @Test
    fun aCollectionTheServersSessionAlreadyCountsIsNotAddedAgain() {
        val topups = LocalAutoTopup(DbKeyValue(MemoryLocalDb()))
        // The server's session for o2 at 100 already counts T1's 20 in its combined 50.
        val server = TopupSession("s1", "R1", "0712345678", 30, "o2", "2GB Daily", 100, "AWAITING_TOPUP", "Awaiting top-up",
            50, 0, 50, 20, listOf("T1"), null, null, null)
        // T1 already belongs to the server session, so it maps to R1 without being added again.
        assertEquals("R1", topups.consider(offers, "T1", 20, "0712345678", listOf(server)))
        topups.consider(offers, "T2", 40, "0712345678", listOf(server))
        val s = topups.sessions().single()
        assertEquals("AWAITING_TOPUP" to 90, s.status to s.combined) // 30 + 20 known to the server + 40
    }

    @Test
    fun sessionsOpenOnlyWhenEnabledAndBelowAPriceAndExpire() {
        var now = 0L
        // The lambda clock lets the test move time forward.
        val topups = LocalAutoTopup(DbKeyValue(MemoryLocalDb())) { now }
        assertNull(topups.consider(offers, "Q1", 30, "0712345678")) // switched off
        topups.setEnabled(true, pending = false)
        assertNull(topups.consider(offers, "Q2", 100, "0712345678")) // nothing priced above it
        assertNull(topups.consider(offers, "Q3", 30, "12345")) // no usable phone

        // A third offer at the same price of 50 leaves more than one target for a payment of 30.
        val twins = offers + OfferDto("o3", "*188*3#", "300 Minutes", 50, "Minutes")
        topups.consider(twins, "Q4", 30, "0712345678")
        val s = topups.sessions().single()
        assertEquals("UNMATCHED_PAYMENT" to null, s.status to s.offerId) // the customer chooses
        // The altered copy priced at 20 is refused, while the listed o3 is accepted and moves the
        // session on.
        assertEquals(false, topups.chooseOffer(s.id, offers[0].copy(price = 20)))
        assertEquals(true, topups.chooseOffer(s.id, twins[2]))
        assertEquals("AWAITING_TOPUP", topups.sessions().single().status)

        // One millisecond past EXPIRY_MS, the session reads back as EXPIRED.
        now += LocalAutoTopup.EXPIRY_MS + 1
        assertEquals("EXPIRED", topups.sessions().single().status)
        assertEquals("Q5", topups.consider(offers, "Q5", 30, "0712345678")) // a new session, not the expired one
    }
}
