package com.telnotro.app.offline

import android.content.Context
import android.util.Log
import com.telnotro.app.accessibility.TelnoTroAccessibilityService
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.LaunchPlan
import com.telnotro.app.execution.SmartOfferLaunch
import com.telnotro.app.execution.SwitchEngine
import com.telnotro.app.execution.TokenRefresh
import com.telnotro.app.execution.UssdRunner
import com.telnotro.app.network.OfferDto
import com.telnotro.app.sms.MpesaMessageParser
import com.telnotro.app.sms.OfferMatch
import com.telnotro.app.sms.OfferMatcher
import com.telnotro.app.sms.ParsedPayment
import com.telnotro.app.sms.ProcessedSmsLedger
import com.telnotro.app.sms.SmsActivityLog
import com.telnotro.app.sms.SmsPipeline
import com.telnotro.app.sms.Unmask
import com.telnotro.app.utils.UssdPattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The offline runner: waiting payment SMSes are matched to a cached offer
 * and dialed from the phone. The recipient number comes from the parsed
 * payment or from the number Safaricom revealed ([Unmask]). Every SMS is claimed in
 * the ledger before it is dialed.
 */
object OfflineRunner {
    private const val TAG = "OfflineRunner"

    /** Age of a receipt beyond which it is no longer dialed offline. */
    const val MAX_AGE_MILLIS = 12L * 60L * 60L * 1000L

    private val busy = AtomicBoolean(false)

    /** Shared with [com.telnotro.app.sms.SmsPipeline]: local dials run one
     *  at a time. */
    val dialLock = Mutex()

    fun tick(context: Context) {
        // Only one sweep runs at a time; a tick that arrives while a sweep is running returns at
        // once and is not queued.
        if (!busy.compareAndSet(false, true)) return
        // The application context is used because the coroutine can outlive the caller.
        val app = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                sweep(app)
            } catch (e: Exception) {
                Log.w(TAG, "sweep failed: ${e.message}")
            } finally {
                // Cleared in finally so that a failed sweep does not block every later tick.
                busy.set(false)
            }
        }
    }

    /** Receipts captured but not yet allocated: the store's pending payments,
     *  plus cached transactions that are PENDING, or UNMATCHED with a number
     *  revealed through [Unmask], and still carry their M-PESA message. */
    internal fun waiting(store: LocalStore): List<ParsedPayment> {
        // Keyed by transaction code, so each receipt appears once, in insertion order. The store's
        // pending payments are added first and take precedence over cached rows with the same
        // code.
        val byCode = linkedMapOf<String, ParsedPayment>()
        for (p in store.pendingPayments()) byCode[p.transactionCode] = p
        // Missing or malformed cached JSON is treated as an empty list, so only the store's
        // pending payments are returned.
        val txs = runCatching {
            JSONArray(store.cachedTransactionsJson() ?: "[]")
        }.getOrDefault(JSONArray())
        for (i in 0 until txs.length()) {
            val tx = txs.optJSONObject(i) ?: continue
            val code = tx.optString("provider_code")
            // A repeated provider_code keeps its first entry.
            if (code.isBlank() || code in byCode) continue
            val status = tx.optString("status")
            val statusQualified = status == "PENDING" ||
                (status == "UNMATCHED" && Unmask.numberFor(store, code) != null)
            if (!statusQualified) continue
            val raw = tx.optString("mpesa_message")
            if (raw.isBlank()) continue
            byCode[code] = ParsedPayment(
                transactionCode = code,
                amount = tx.optInt("amount"),
                customerPhone = tx.optString("customer_phone").ifBlank { null },
                customerName = tx.optString("customer_name").ifBlank { null },
                sender = "MPESA",
                rawMessage = raw
            )
        }
        return byCode.values.toList()
    }

    private suspend fun sweep(context: Context) {
        val store = LocalStore(context)
        if (!store.serviceOn()) return
        // Keep the switch in step on every sweep; failures are ignored.
        runCatching { SwitchEngine.apply(context) }
        val offers = store.cachedOffers()
        if (offers.isEmpty()) return

        val ledger = SmsPipeline.ledger(context)
        // PENDING transactions with no USSD response and no failure reason
        // are still in flight and must not be reclaimed.
        val activeResumeCodes = runCatching {
            JSONArray(store.cachedTransactionsJson() ?: "[]")
        }.getOrNull()?.let { txs ->
            (0 until txs.length())
                .mapNotNull { txs.optJSONObject(it) }
                .filter {
                    it.optString("status") == "PENDING" &&
                        it.optString("ussd_response").isBlank() &&
                        it.optString("failure_reason").isBlank()
                }
                .map { it.optString("provider_code") }
                .toSet()
        }.orEmpty()
        // Reclaim the in-flight receipts first, so they can be acted on
        // below in the same sweep.
        waiting(store).forEach { pending ->
            if (pending.transactionCode in activeResumeCodes) {
                runCatching {
                    StuckRecovery.reclaim(
                        store, ledger, pending.transactionCode,
                        answerBlank = true
                    )
                }
            }
        }

        // Calls waiting again so that receipts changed by the reclaim pass above are seen.
        for (pending in waiting(store)) {
            // Checked on every receipt so that turning the service off stops the rest of the
            // sweep.
            if (!store.serviceOn()) {
                return
            }
            // Re-read through the parser so resumed messages are normalized
            // like first-time intake.
            val parserSender = pending.sender.ifBlank { "MPESA" }
            // If the parser rejects the message, the stored payment is used as it is.
            val parsed = MpesaMessageParser().parse(parserSender, pending.rawMessage) ?: pending

            // The parsed phone is tried first, then the stored one, then the number Safaricom
            // revealed. A receipt with no phone from any source is skipped.
            val phone = parsed.normalizedPhone ?: pending.normalizedPhone
                ?: Unmask.numberFor(store, pending.transactionCode)
                    ?.let { UssdPattern.normalizePhone(it) }
                ?: continue

            // Numbers revealed through Unmask need a usable token.
            if (Unmask.numberFor(store, pending.transactionCode) != null &&
                !TokenRefresh.canProcess(context, store)
            ) {
                continue
            }

            // Receipts older than MAX_AGE_MILLIS are left for manual handling.
            val smsAge = (parsed.smsReceivedAtMillis ?: pending.smsReceivedAtMillis)
                ?.let { System.currentTimeMillis() - it }
            // An unknown receipt time never skips the receipt. 12 hours is 43,200,000 ms.
            if (smsAge != null && smsAge > MAX_AGE_MILLIS) {
                continue
            }

            // Blacklist gate: never dial a refused number.
            if (store.loadBlacklistedCustomersList().any { it.phone == phone }) {
                continue
            }
            // Already dialed.
            if (store.localResults().has(pending.transactionCode)) continue

            when (val match = OfferMatcher.match(pending.amount, pending.rawMessage, offers)) {
                is OfferMatch.Matched -> {
                    val offer = match.offer
                    // Advanced mode runs one launch at a time.
                    if (store.loadSettings().advancedMode &&
                        !TelnoTroAccessibilityService.isIdle()
                    ) {
                        // Returns instead of continuing, so the remaining receipts wait for a
                        // later tick.
                        return
                    }
                    // Uppercased so that codes differing only in case share one claim key. A false
                    // claim skips the receipt.
                    val normalizedCode = pending.transactionCode.uppercase()
                    if (!ledger.claim("exec:$normalizedCode")) continue
                    SmsActivityLog.add(
                        context, pending.sender, "OFFLINE",
                        "${pending.transactionCode}: dialing '${offer.name}' " +
                            "from the phone (no internet needed)"
                    )
                    dial(
                        context, store, pending, offer,
                        phone, "OFFLINE"
                    )
                }
                else -> Unit
            }
        }
    }

    /**
     * Dials one payment's offer. In Advanced mode the offer is launched
     * through the Accessibility Service and this waits for it to start and
     * then go idle again; otherwise the dial runs locally under [dialLock].
     */
    internal suspend fun dial(
        context: Context,
        store: LocalStore,
        pending: ParsedPayment,
        offer: OfferDto,
        phone: String,
        source: String
    ) {
        if (store.loadSettings().advancedMode) {
            val plan = SmartOfferLaunch.prepare(offer, phone)
            val launchError = when (plan) {
                is LaunchPlan.Blocked -> plan.reason
                is LaunchPlan.Ready -> UssdRunner.startAdvanced(
                    context, plan.ussdCode, phone, offer.dialingSim,
                    plan.routeConfig, pending.transactionCode,
                    offer.id
                )
            }
            if (launchError != null) {
                // A blocked plan or failed start is recorded as UNMATCHED with the error as the
                // reason.
                store.recordUssdResult(
                    pending.transactionCode, "UNMATCHED", launchError
                )
                SmsActivityLog.add(
                    context, pending.sender, "NO USSD",
                    "${pending.transactionCode}: $launchError"
                )
                return
            }
            SmsActivityLog.add(
                context, pending.sender, source,
                "${pending.transactionCode}: '${offer.name}' started through the Accessibility Service"
            )
            var idleStart = 0
            // Waits up to 5 s (100 polls of 50 ms) for the launch to make the service busy. If it
            // never leaves idle, the next loop ends at once.
            while (TelnoTroAccessibilityService.isIdle() && idleStart < 5_000) {
                delay(50)
                idleStart += 50
            }
            var elapsed = 0
            // Waits up to 120 s (1,200 polls of 100 ms) for the launch to finish. The function
            // returns after that whether or not it finished, and no result is recorded here.
            while (!TelnoTroAccessibilityService.isIdle() && elapsed < 120_000) {
                delay(100)
                elapsed += 100
            }
            return
        }
        // Serializes local dials with SmsPipeline, which shares this lock.
        dialLock.withLock {
            SmsPipeline.runLocally(context, store, pending, offer, phone, source)
        }
    }

}
