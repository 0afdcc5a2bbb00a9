/*
 * Runs PaymentSyncWorker.syncNow over a payment that is queued locally, has a local SUCCESSFUL
 * result and has one logged USSD response. After the sync the payment queue and local results are
 * empty. The server row carries the local status, the transaction details hold the response text,
 * and the response log has no dirty entries left. The @Before gives the store a device token for
 * the seeded user.
 */
package com.telnotro.app.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.telnotro.app.data.LocalStore
import com.telnotro.app.offline.PaymentSyncWorker
import com.telnotro.app.sms.ParsedPayment
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

/** PaymentSyncWorker end to end: the queue, local results and transaction details reach the backend. */
@RunWith(RobolectricTestRunner::class)
class PaymentSyncWorkerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter builds a new LocalStore on each use, all over the same storage.
     */
    private val store get() = LocalStore(ctx)

    @Before
    fun setUp() {
        TestPhone.prepare(ctx)
        BackendStandIn.seedUser("ann@shop.test", "secret1")
        BackendStandIn.seedOffer("ann@shop.test", "1GB 1 day", 50, "*544*1#")
        store.setDeviceToken(BackendStandIn.deviceTokenFor("ann@shop.test"))
    }

    private fun payment(code: String, amount: Int) = ParsedPayment(
        transactionCode = code, amount = amount, customerPhone = "0712345678", customerName = "JANE DOE",
        sender = "MPESA", rawMessage = "$code Confirmed. Ksh$amount.00 received from JANE DOE 0712345678.",
    )

    @Test
    fun flushesThePaymentWithItsResultAndUploadsItsDetails() {
        store.queuePayment(payment("SLK1ABC2DE", 50))
        // The result is saved before the sync, so the upload carries SUCCESSFUL instead of a
        // pending status.
        store.saveLocalResult("SLK1ABC2DE", "SUCCESSFUL", "You have bought 1GB.", JSONArray())
        // A log entry for the same code becomes the transaction details on the server.
        store.responseLog().add("SLK1ABC2DE", 1_000L, "attempt", "You have bought 1GB.")

        // true means every queue was flushed.
        assertTrue(PaymentSyncWorker.syncNow(ctx))

        assertTrue(store.pendingPayments().isEmpty())
        // localResults is a JSONArray, so emptiness is checked through its length.
        assertEquals(0, store.localResults().length())
        // The server row takes the local result's status.
        val row = BackendStandIn.transactions("ann@shop.test").single()
        assertEquals("SUCCESSFUL", row.getString("status"))
        // The logged text arrives as the first entry under "responses".
        assertEquals("You have bought 1GB.", BackendStandIn.transactionDetails("SLK1ABC2DE")!!
            .getJSONArray("responses").getJSONObject(0).getString("text"))
        // No dirty entries means the log was marked as uploaded.
        assertTrue(store.responseLog().dirty().isEmpty())
    }
}
