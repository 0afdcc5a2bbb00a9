/*
 * Confirms a payment by reading the device SMS inbox. await polls inboxSince every 1.5 seconds
 * until its deadline. confirms accepts a body only when it has a sending phrase, the receiver's
 * last nine digits and the exact amount.
 */
package com.telnotro.app.execution

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.delay

/**
 * Watches the device SMS inbox for a "you have sent … <receiver>" confirmation:
 * scans SMS received after a given time for a confirmation that references the
 * receiving number and the quoted amount.
 *
 * This reads only SMS the device already received (may include payment
 * reference codes — handle as payment data).
 */
object PaymentWatch {

    private val sent =
        Regex("transferred|you have sent|has been sent|credited", RegexOption.IGNORE_CASE)

    /** Does any of [bodies] confirm a payment of [amount] sent to [receiver]? */
    fun confirms(bodies: List<String>, amount: Int, receiver: String = "0700000000"): Boolean {
        // Only the last nine digits are compared, so a leading 0 or a country prefix on either
        // side does not matter.
        val rcv = receiver.takeLast(9)
        // The lookarounds stop 100 from matching inside 1000 or 2,100, while "100.00" and "100,0"
        // still match.
        val amtRe = Regex("(?<![0-9.,])" + amount + "(?:[.,]0+)?(?![0-9])")
        return bodies.any { body ->
            sent.containsMatchIn(body) &&
                body.replace(Regex("[^0-9]"), "").contains(rcv) &&
                amtRe.containsMatchIn(body)
        }
    }

    private fun inboxSince(context: Context, sinceMs: Long): List<String> = try {
        context.contentResolver.query(
            Uri.parse("content://sms/inbox"),
            arrayOf("body", "date"),
            "date >= ?",
            arrayOf((sinceMs - 5_000).toString()),
            "date DESC",
        )?.use { c ->
            val bi = c.getColumnIndex("body")
            val out = mutableListOf<String>()
            // Rows come newest first, and at most 40 bodies are read per poll.
            while (c.moveToNext() && out.size < 40) out += c.getString(bi) ?: ""
            out
        } ?: emptyList()
    } catch (_: Throwable) { emptyList() }

    /**
     * Polls the inbox until a confirming SMS arrives or [maxMs] elapses. Returns the
     * confirming body or null on timeout.
     */
    suspend fun await(context: Context, amount: Int, sinceMs: Long, maxMs: Long): String? {
        val deadline = System.currentTimeMillis() + maxMs
        while (System.currentTimeMillis() < deadline) {
            val inbox = inboxSince(context, sinceMs)
            if (confirms(inbox, amount)) {
                // The inbox is scanned again to return the one body that matched, not just a yes.
                return inbox.first { confirms(listOf(it), amount) }
            }
            delay(1_500)
        }
        return null
    }
}
