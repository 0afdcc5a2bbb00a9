/*
 * Tests two stores kept in the local database through LocalStore. The response log collects USSD
 * replies and confirmation messages per transaction code and refuses repeats. Every change marks
 * the code dirty until clearDirty, and snapshot builds one JSON object from the log. The
 * transaction delete queue hides rows by id or code and holds them until a flush whose sender
 * succeeds.
 */
package com.telnotro.app.data

import com.telnotro.app.execution.UssdFailureReason
import com.telnotro.app.execution.UssdOutcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The per-operation response log and the transaction delete queue, both kept in the local database. */
@RunWith(RobolectricTestRunner::class)
class ResponseLogTest {
    private val store = LocalStore(RuntimeEnvironment.getApplication())

    @Test
    fun responsesAndConfirmationAreLoggedAndSnapshotted() {
        val log = store.responseLog()
        // addRun labels the first run "attempt" and later runs "retry", adding F for a failure or
        // S for a success.
        assertTrue(log.addRun("RL1", 1_000, "Network busy", UssdOutcome.Failed(UssdFailureReason.NETWORK_UNAVAILABLE, "Network busy", "busy")))
        assertTrue(log.addRun("RL1", 9_000, "You have bought 1GB", UssdOutcome.Success("You have bought 1GB")))
        assertTrue(log.attachConfirmation("RL1", "sms-1", "Safaricom", "You have received 1GB", 9_500))
        assertEquals(listOf("attempt|F", "retry|S"), log.responses("RL1").map { it.kind })
        // The code stays in dirty() until clearDirty removes it.
        assertTrue("RL1" in log.dirty())

        // The snapshot carries the code, the responses as labelled entries, and the attached
        // confirmation.
        val snap = log.snapshot("RL1")
        assertEquals("RL1", snap.getString("transaction_code"))
        assertEquals("retry|S", snap.getJSONArray("responses").getJSONObject(1).getString("label"))
        assertEquals("You have received 1GB", snap.getJSONObject("confirmation").getString("body"))
        log.clearDirty(listOf("RL1"))
        assertFalse("RL1" in log.dirty())
    }

    @Test
    fun repeatsAndForeignMessagesAreRefused() {
        val log = store.responseLog()
        assertTrue(log.add("RL2", 1_000, "attempt", "Busy"))
        // The window is 5 s: 5999 - 1000 = 4999 ms is refused, and 6000 - 1000 = 5000 ms is
        // accepted.
        assertFalse(log.add("RL2", 5_999, "retry", "Busy")) // same text within 5 s
        assertTrue(log.add("RL2", 6_000, "retry", "Busy"))
        assertTrue(log.attachConfirmation("RL2", "sms-2", "S", "Body A", 7_000))
        assertFalse(log.attachConfirmation("RL3", "sms-2", "S", "Body A", 7_000)) // already another's
        assertFalse(log.attachConfirmation("RL2", "sms-3", "S", "Body A", 8_000)) // same body
        // With fromServer set, this message is refused; the next one, sent without the flag, is
        // kept.
        assertFalse(log.attachConfirmation("RL2", "sms-4", "S", "Body B", 8_000, fromServer = true))
        assertTrue(log.attachConfirmation("RL2", "sms-5", "S", "Body C", 8_000))
        assertEquals(listOf("Body A", "Body C"), log.confirmations("RL2").map { it.body })
    }

    @Test
    fun deleteQueueReplaysUntilSent() {
        val q = store.transactionDeletes()
        // hides matches on either the id or the code.
        q.add(listOf("id-DQ1", ""), listOf("DQ1"))
        assertTrue(q.hides("id-DQ1", ""))
        assertTrue(q.hides("other", "DQ1"))
        // An empty code does not match the empty id stored in the queue.
        assertFalse(q.hides("other", ""))
        // A sender that throws counts as a failed flush, and the queue keeps its entries.
        assertFalse(q.flush { _, _ -> error("offline") })
        assertTrue(q.isNotEmpty())
        var sent: Pair<List<String>, List<String>>? = null
        assertTrue(q.flush { ids, codes -> sent = ids to codes; true })
        // The empty id is dropped before sending.
        assertEquals(listOf("id-DQ1") to listOf("DQ1"), sent)
        assertTrue(q.isEmpty())
    }
}
