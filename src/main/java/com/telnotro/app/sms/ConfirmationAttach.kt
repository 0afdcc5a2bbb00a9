/*
 * Links incoming confirmation SMS to cached purchase transactions. tryAttach filters each message
 * by body and sender. attach then builds a time-window candidate for every cached transaction and
 * asks ConfirmationMatcher for a provider code, and a matched message is recorded in the response
 * log. Messages that match nothing are stashed so that retryStashed can try them again later. When
 * an attached message also reads as a completed purchase, upgradeIfCompleted reports the
 * transaction as SUCCESSFUL and records it locally.
 */
package com.telnotro.app.sms

import android.content.Context
import com.telnotro.app.data.LocalStore
import com.telnotro.app.data.ResponseLog
import com.telnotro.app.transactions.ResultReporter
import com.telnotro.app.transactions.TransactionDisplay
import com.telnotro.app.transactions.TransactionEvents
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Attaches fulfillment confirmation SMS to cached transactions in the response log.
 */
object ConfirmationAttach {
    // UPPERCASE sender ids that can carry fulfillment confirmations — matched against the
    // normalized (uppercased) address.
    private val confirmationSenders = setOf("MPESA", "M-PESA", "SAFARICOM")

    /**
     * Case-insensitive phrases from provider notices. senderAllowed uses them to accept a message
     * from an alphanumeric sender that is not on any list.
     */
    private val safaricomWording = Regex(
        "(?i)successfully recommended|recommendation for\\s+[0-9+]+\\s+(submitted|failed)" +
            "|thank you for choosing safaricom|you have purchased|recommendation failed|bingwa sokoni" +
            "|keep selling|continue connecting with family",
    )

    // Wording that POSITIVELY confirms delivery (a receipt like "You have purchased/bought 1GB",
    // "Purchase successful", "Recommendation for X submitted") — not the mere absence of trouble
    // words.
    private val completedWording = Regex(
        "(?i)successfully recommended|submitted successfully|recommendation for\\s+[0-9+*xX]+\\s+submitted" +
            "|you have (successfully )?(purchased|bought|received|been (given|credited|subscribed))" +
            "|purchase (is )?successful|transaction successful|has been (activated|credited)" +
            "|successfully (purchased|bought|activated|subscribed)",
    )

    /**
     * Checks are made in order. First, the address is accepted if it is a listed id or contains
     * SAFARICOM or MPESA. Next, a body matching safaricomWording is accepted unless the address is
     * a plain number of nine or more digits. Otherwise, only an enabled authorized sender with the
     * same normalized phone is accepted. For example, an "OFFERS" sender with a matching body
     * passes, but a ten-digit number with the same body must be on the authorized list.
     */
    fun senderAllowed(store: LocalStore, sender: String?, body: String? = null): Boolean {
        val normalized = SmsPolicy.normalizeAddress(sender)
        if (normalized.isEmpty()) return false
        if (normalized in confirmationSenders || normalized.contains("SAFARICOM") || normalized.contains("MPESA")) return true
        if (body != null && safaricomWording.containsMatchIn(body) && !normalized.matches(Regex("^\\+?[0-9]{9,}$"))) return true
        return store.loadAuthorizedSenders().any { it.enabled && SmsPolicy.normalizeAddress(it.phone) == normalized }
    }

    /**
     * The offset is discarded, not applied: a value ending in +03:00 has its clock time read as
     * UTC, without any shift. Text beyond 19 characters, such as fractional seconds, is cut off. A
     * null input or a parse failure yields null.
     */
    private fun parseUtc(value: String?): Long? = runCatching {
        // Strip a trailing UTC offset and any "Z", then parse the first 19 characters as UTC.
        val normalized = Regex("[+-][0-9]{2}:?[0-9]{2}$").replace(value ?: "", "")
            .replace("Z", "")
            .trim()
            .take(19)
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(normalized)?.time
    }.getOrNull()

    /**
     * Tries to attach a confirmation SMS to its recent request. Returns the matched provider code
     * when attached, null otherwise; unattached messages are stashed.
     */
    fun tryAttach(context: Context, sender: String?, body: String?, receivedAtMillis: Long?): String? {
        // Received-money notices that pass the sender check are dropped here, so they are neither
        // attached nor stashed.
        if (body.isNullOrBlank()) return null
        val store = LocalStore(context.applicationContext)
        if (!senderAllowed(store, sender, body)) return null
        if (SmsPolicy.isMpesaReceivedConfirmation(body)) return null
        // A missing receive time falls back to the current time, which then decides which
        // candidate windows can match.
        val receivedAtMs = receivedAtMillis ?: System.currentTimeMillis()
        val attached = attach(store, sender, body, receivedAtMs, context.applicationContext)
        // Only messages that passed every filter but matched no transaction are stashed.
        if (attached == null) {
            store.responseLog().stash(sender ?: "", body, receivedAtMs)
        }
        return attached
    }

    /** Re-attempts attaching stashed messages; attached ones are unstashed. */
    fun retryStashed(context: Context) {
        val store = LocalStore(context.applicationContext)
        val log = store.responseLog()
        // Stashed entries keep their original receive time, so a retry is matched against the
        // windows as they stood at that moment. unstash is keyed by body alone.
        for (entry in log.stashed()) {
            val code = attach(store, entry.sender, entry.body, entry.at, context.applicationContext)
            if (code != null) {
                log.unstash(entry.body)
            }
        }
    }

    /**
     * A confirmation SMS with completion wording upgrades a FAILED, PENDING, UNMATCHED or EXECUTING
     * transaction to SUCCESSFUL, both reported and recorded locally.
     */
    fun upgradeIfCompleted(context: Context, store: LocalStore, code: String, body: String) {
        // The completion regex and TransactionDisplay.isSuccessMessage must both agree. Commission
        // notices are also skipped, and mayMarkSuccessful can veto the code before the cache is
        // read.
        if (!completedWording.containsMatchIn(body) || !TransactionDisplay.isSuccessMessage(body)) return
        if (ResponseLog.isCommission(body)) return
        if (!store.mayMarkSuccessful(code)) return
        // An unreadable cache, or a code that is not in the cache, ends the upgrade without any
        // report.
        val transactions = try {
            JSONArray(store.cachedTransactionsJson() ?: "[]")
        } catch (_: Throwable) { return }
        val transaction = (0 until transactions.length())
            .mapNotNull { transactions.optJSONObject(it) }
            .firstOrNull { it.optString("provider_code") == code }
            ?: return
        val status = transaction.optString("status").uppercase(Locale.ROOT)
        // Transactions that are already SUCCESSFUL, or in any status outside this set, are left as
        // they are.
        if (status !in setOf("FAILED", "PENDING", "UNMATCHED", "EXECUTING")) return
        // The report and the local record are wrapped separately, so a failure in one does not
        // skip the other. Each receives at most the first 500 characters of the body.
        runCatching { ResultReporter.reportByCode(
            context, code, "SUCCESSFUL", body.take(500),
        ) }
        runCatching { store.recordUssdResult(code, "SUCCESSFUL", body.take(500)) }
    }

    private fun attach(
        store: LocalStore,
        sender: String?,
        body: String,
        receivedAtMillis: Long?,
        context: Context? = null,
    ): String? {
        val now = receivedAtMillis ?: System.currentTimeMillis()
        val log = store.responseLog()
        // A corrupt cache becomes an empty list, so nothing matches and tryAttach stashes the
        // message.
        val transactions = try {
            JSONArray(store.cachedTransactionsJson() ?: "[]")
        } catch (_: Throwable) {
            JSONArray()
        }
        val candidates = buildList {
            for (index in 0 until transactions.length()) {
                val item = transactions.optJSONObject(index) ?: continue
                val code = item.optString("provider_code")
                val confirmations = log.confirmations(code)
                // Cap confirmations per purchase at six.
                if (code.isBlank() || confirmations.size >= 6) continue
                // Rows without a parsable received_at are skipped, because the window starts
                // there.
                val receivedRequestAt = parseUtc(item.optString("received_at")) ?: continue
                val lastResponseAt = log.responses(code).lastOrNull()?.at
                // Accept the purchased amount and, when set, the final offer price.
                val amounts = mutableSetOf<Int>()
                // optInt gives 0 when the amount is missing. For example, an amount of 50 and a
                // final_offer_price of 45 give {50, 45}, and equal values collapse into one entry.
                amounts.add(item.optInt("amount"))
                if (!item.isNull("final_offer_price")) amounts.add(item.optInt("final_offer_price"))
                val windowEnd = ConfirmationMatcher.windowEnd(receivedRequestAt, lastResponseAt)
                // Deliveries that already have a confirmation get a window of at least 3h after
                // the request; others keep the normal window.
                val capEnd = if (confirmations.isNotEmpty()) {
                    // 10_800_000 ms is three hours. For example, a confirmed delivery requested at
                    // T with a windowEnd of T+20min gets an end of T+3h, while a windowEnd later
                    // than T+3h is kept.
                    maxOf(windowEnd, receivedRequestAt + 10_800_000L)
                } else {
                    windowEnd
                }
                add(
                    ConfirmationCandidate(
                        code = code,
                        phone = item.optString("customer_phone").takeIf { it.isNotBlank() },
                        amounts = amounts,
                        startMs = receivedRequestAt,
                        endMs = capEnd,
                        lastResponseMs = lastResponseAt,
                    ),
                )
            }
        }
        // When no candidate fits the body and time, null is returned, which leads tryAttach to
        // stash the message.
        val code = ConfirmationMatcher.match(body, now, candidates) ?: return null
        // If the log refuses the attachment, null is returned and both the upgrade and the change
        // notice are skipped.
        if (!log.attachConfirmation(
                code,
                ProcessedSmsLedger.smsKey(sender ?: "", body, now),
                sender ?: "",
                body,
                now,
            )
        ) return null
        // The upgrade runs only when a context is supplied. Both tryAttach and retryStashed pass
        // one.
        context?.let { upgradeIfCompleted(it, store, code, body) }
        // Listeners are notified only after a successful attach.
        TransactionEvents.notifyChanged()
        return code
    }
}
