/*
 * Tests LocalStore's persisted settings, its offline payment queue and the owner's lists: offer
 * settings, scheduled renewals, auto-reply actions, authorized senders and blacklisted customers.
 * Round trips often read through a second LocalStore on the same context, so values must come from
 * storage and not only from memory. Some lists are linked: queuing a payment also writes a cached
 * transaction row, and the blacklist table feeds the settings' blacklist set.
 */
package com.telnotro.app.data

import com.telnotro.app.model.AppSettings
import com.telnotro.app.model.AuthorizedSender
import com.telnotro.app.model.AutoReplyAction
import com.telnotro.app.model.BlacklistedCustomer
import com.telnotro.app.model.OfferSettings
import com.telnotro.app.model.ScheduledRenewal
import com.telnotro.app.sms.ParsedPayment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The settings, the offline payment queue and the owner's lists kept in [LocalStore]. */
@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = LocalStore(ctx)

    @Test
    fun settingsSavedAndReadBack() {
        val s = AppSettings(
            ownerName = "Amina", receiveOnSim2 = false, ussdSim = 2, processTill = false,
            authorizedSenders = setOf("0711000111", "0722000222"), blacklistedCustomers = setOf("0733000333"),
            engageBot = true, advancedMode = false,
        )
        store.saveSettings(s)
        // A new LocalStore on the same context must read back an equal AppSettings, including both
        // phone sets.
        assertEquals(s, LocalStore(ctx).loadSettings())
    }

    @Test
    fun offlinePaymentQueueKeepsEveryFieldThroughRewrites() {
        val paybill = ParsedPayment(
            transactionCode = "QP1", amount = 50, customerPhone = "0712345678", customerName = "AMINA ALI",
            sender = "MPESA", paymentType = "PAYBILL", rawMessage = "QP1 Confirmed. Ksh50.00 received",
            transactionTime = "2026-06-24T09:00:00Z", arrivedAt = "2026-06-24T09:00:05Z", accountNumber = "ACC-7",
        )
        store.queuePayment(paybill)
        // The null account, name and time test how empty fields survive storage.
        store.queuePayment(paybill.copy(transactionCode = "QP2", accountNumber = null, customerName = null, transactionTime = null))
        store.queuePayment(paybill.copy(amount = 999)) // a code already queued is left untouched
        val queued = store.pendingPayments()
        assertEquals(listOf("QP1", "QP2"), queued.map { it.transactionCode })
        assertEquals(paybill.copy(paymentType = "MPESA"), queued[0]) // the queue does not keep the type
        assertNull(queued[1].transactionTime) // no stated time reads back as none, not "null"
        // Queuing also writes a cached transaction row keyed "local_" plus the code, with status
        // UNMATCHED.
        assertEquals("UNMATCHED", store.cachedTransactionRow("local_QP1")?.optString("status"))

        // Rewriting the queue with what was just read must return it unchanged, so no field is
        // lost in the round trip.
        store.replacePendingPayments(queued)
        assertEquals(queued, store.pendingPayments())
        // A local delete rewrites the queue; the PayBill account survives it.
        store.removeTransactionsLocally(listOf("local_QP2"), emptyList())
        assertEquals(listOf(queued[0]), store.pendingPayments())
        // Removal from the queue is by transaction code.
        store.removePendingPayments(setOf("QP1"))
        assertTrue(store.pendingPayments().isEmpty())
    }

    @Test
    fun offerSettingsDefaultUntilSaved() {
        // An offer with nothing saved gets the OfferSettings defaults with only its id set.
        assertEquals(OfferSettings(offerId = "o9"), store.loadOfferSettings("o9"))
        val s = OfferSettings("o9", autoReschedule = true, ussdTimeoutSec = 45, autoRetry = false, numberOfRetries = 5, strictMode = true, actionConfig = "Reply")
        store.saveOfferSettings(s)
        assertEquals(s, store.loadOfferSettings("o9"))
        // Saving o9's settings leaves other offers at their defaults.
        assertEquals(OfferSettings(offerId = "o10"), store.loadOfferSettings("o10"))
    }

    @Test
    fun renewalsAndAutoRepliesSavedAndLoaded() {
        val r = ScheduledRenewal("r1", "0712345678", "o1", "1GB Daily", "2026-07-01 08:00", 1_782_000_000_000, true, 3, "PENDING", 1_781_000_000_000, "Queued")
        val r2 = r.copy(id = "r2", lastResult = null)
        store.saveScheduledRenewal(r)
        store.saveScheduledRenewal(r2)
        // The later save, r2, comes back first, and its null lastResult survives storage.
        assertEquals(listOf(r2, r), store.loadScheduledRenewals())
        store.deleteScheduledRenewal("r2")
        assertEquals(listOf(r), store.loadScheduledRenewals())

        // The list starts with built-in actions; saved custom actions follow them.
        val defaults = store.loadAutoReplyActions()
        val custom = AutoReplyAction("c1", "Thanks", "Asante <firstName>", true, false, "Own note", listOf("Successful Transaction"), ">=50")
        store.saveAutoReplyAction(custom)
        // Read through a fresh store, the custom action is added after the defaults.
        assertEquals(defaults + custom, LocalStore(ctx).loadAutoReplyActions())
        store.deleteAutoReplyAction("c1")
        store.deleteAutoReplyAction(defaults[0].id) // system defaults survive deletion
        assertEquals(defaults, store.loadAutoReplyActions())
    }

    @Test
    fun authorizedSendersAndBlacklistSavedAndLoaded() {
        val sender = AuthorizedSender("s1", "Shop", "0711000111")
        store.saveAuthorizedSender(sender)
        // Saving again under the same id replaces the row instead of adding one.
        store.saveAuthorizedSender(sender.copy(enabled = false)) // the switch on the sender row
        assertEquals(listOf(sender.copy(enabled = false)), store.loadAuthorizedSenders())
        store.deleteAuthorizedSender("s1")
        assertTrue(store.loadAuthorizedSenders().isEmpty())

        val b = BlacklistedCustomer("b1", "0722000222", "Jo", "Chargebacks")
        store.saveBlacklistedCustomer(b)
        // The entry is keyed by phone, so the new id and reason replace the old entry.
        store.saveBlacklistedCustomer(b.copy(id = "b2", reason = "Abuse")) // same phone replaces
        assertEquals(listOf(b.copy(id = "b2", reason = "Abuse")), store.loadBlacklistedCustomersList())
        // The blacklist table also supplies the blacklistedCustomers set in the settings.
        assertEquals(setOf("0722000222"), store.loadSettings().blacklistedCustomers)
        // Deletion here is by phone number, not by id.
        store.deleteBlacklistedCustomer("0722000222")
        assertTrue(store.loadBlacklistedCustomersList().isEmpty())
    }
}
