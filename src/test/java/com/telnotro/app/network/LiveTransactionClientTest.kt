/*
 * Checks LiveTransactionClient, the user's feed of uploaded payments. A row uploaded with the
 * phone's device token shows up in the session-based feed and stays in a local cache. A delete
 * made local-first hides the row at once. It stays queued in LocalStore until a later fetch sends
 * it to the server and the server's answer clears the queue.
 */
package com.telnotro.app.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.LocalStore
import com.telnotro.app.sms.ParsedPayment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class LiveTransactionClientTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var session: String
    private lateinit var deviceToken: String

    @Before
    fun setUp() {
        TestPhone.prepare(ctx)
        BackendStandIn.seedUser("ann@shop.test", "secret1")
        BackendStandIn.seedOffer("ann@shop.test", "1GB 1 day", 50, "*544*1#")
        session = BackendStandIn.sessionFor("ann@shop.test")
        deviceToken = BackendStandIn.deviceTokenFor("ann@shop.test")
    }

    /**
     * Builds a payment whose raw message repeats the code and amount in the text's own format.
     */
    private fun payment(code: String, amount: Int) = ParsedPayment(
        transactionCode = code, amount = amount, customerPhone = "0712345678", customerName = "JANE DOE",
        sender = "MPESA", rawMessage = "$code Confirmed. Ksh$amount.00 received from JANE DOE 0712345678.",
    )

    @Test
    fun anUploadedPaymentIsReadBackInTheFeedAndKeptInItsCache() {
        BackendClient(BuildConfig.TELNOTRO_BASE_URL, deviceToken).submitPayment(payment("SLK1ABC2DE", 50))
        val client = LiveTransactionClient(BuildConfig.TELNOTRO_BASE_URL, session, ctx)

        val row = client.fetch().single()
        // Status is PENDING because no result was reported; the offer name is the seeded 50
        // offer's.
        assertEquals(listOf("SLK1ABC2DE", "PENDING", "1GB 1 day", "0712345678"),
            listOf(row.providerCode, row.status, row.offerName, row.customerPhone))
        // With network = false the row comes only from the cache that the previous fetch filled.
        assertEquals(listOf("SLK1ABC2DE"), client.fetch(network = false).map { it.providerCode })
    }

    @Test
    fun aQueuedDeleteHidesTheRowAndIsFlushedByTheNextFetch() {
        BackendClient(BuildConfig.TELNOTRO_BASE_URL, deviceToken).submitPayment(payment("SLK1ABC2DE", 50))
        val client = LiveTransactionClient(BuildConfig.TELNOTRO_BASE_URL, session, ctx)
        val row = client.fetch().single()

        // syncNow = false queues the delete without sending it.
        client.deleteLocalFirst(listOf(row.id), listOf(row.providerCode), syncNow = false)
        // The server still holds the row at this point.
        assertTrue(BackendStandIn.transactions("ann@shop.test").isNotEmpty())
        // The fetch hides the queued row and, as the test name says, triggers the flush.
        assertTrue(client.fetch().isEmpty())

        // The flush finishes in the background, so the test polls for up to 20 seconds.
        val until = System.currentTimeMillis() + 20_000
        // The queue is cleared after the server's answer, so wait for both.
        while ((BackendStandIn.transactions("ann@shop.test").isNotEmpty() || LocalStore(ctx).transactionDeletes().isNotEmpty()) &&
            System.currentTimeMillis() < until) Thread.sleep(20)
        // The server has dropped the row.
        assertTrue(BackendStandIn.transactions("ann@shop.test").isEmpty())
        // The local delete queue is empty.
        assertTrue(LocalStore(ctx).transactionDeletes().isEmpty())
    }
}
