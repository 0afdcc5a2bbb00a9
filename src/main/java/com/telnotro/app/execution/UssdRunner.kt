package com.telnotro.app.execution

import android.content.Context
import android.util.Log
import com.telnotro.app.accessibility.TelnoTroAccessibilityService
import com.telnotro.app.data.LocalStore
import com.telnotro.app.data.ResponseTexts
import com.telnotro.app.sim.SimLines
import com.telnotro.app.utils.ExpressUssd
import com.telnotro.app.utils.UssdPattern
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Single entry point for running a USSD code.
 *
 *  - [runExpress]: the sendUssdRequest dial path. [offerCode] is the offer's
 *    USSD code, [phone] the customer number. Does NOT submit the result —
 *    the caller reports it.
 *  - [startAdvanced]: delegates to the accessibility service. Re-checks the
 *    token immediately before delegating.
 *
 * @param offerSim the backend `dialing_sim`; resolved with the user's
 *   `ussdSim` / `ussdBoth` settings via UssdPattern.
 */
object UssdRunner {

    /**
     * Resolves the SIM slot from the offer and the user's settings, then maps it to a
     * subscription. Unlike runExpressOnce, this goes through SimLines.subscriptionFor rather than
     * SimLines.exact.
     */
    fun subscriptionFor(context: Context, offerSim: Int, settingsSim: Int, bothSims: Boolean = true): Int =
        SimLines.subscriptionFor(context, UssdPattern.resolveSim(offerSim, settingsSim, bothSims))

    /**
     * sendUssdRequest dial of [offerCode] for [phone]. Gated by the token
     * balance unless [exactLine] is set.
     *
     * When [transactionCode] is supplied, this also refuses to begin a
     * second attempt for the same code via [DialGuard.begin] (returns
     * [UssdOutcome.Unverified] without dialling if another attempt is
     * already in flight) and releases it via [DialGuard.end] on exit.
     */
    suspend fun runExpress(
        context: Context,
        offerCode: String?,
        phone: String?,
        offerSim: Int,
        // Dial on exactly the given SIM line rather than resolving it with
        // the configured SIM settings.
        exactLine: Boolean = false,
        transactionCode: String? = null,
        offerId: String? = null,
    ): UssdOutcome {
        val settings = LocalStore(context)
        // Re-entry on the same line skips the token check.
        if (!exactLine && !withContext(Dispatchers.IO) { TokenRefresh.canProcess(context, settings) }) {
            return UssdOutcome.Failed(
                UssdFailureReason.NO_TOKEN, "",
                "No tokens left. Buy tokens to keep processing USSD."
            )
        }

        // Global+per-code dial guard: refuse to begin a second attempt
        // while another is in flight for THIS code. Held for the whole
        // runExpress call (including any connection retries) and only
        // released on exit.
        val guardCode = transactionCode?.takeIf { it.isNotBlank() }
        // Only a non-blank transactionCode is guarded, so calls without one never block each
        // other. If begin fails, returning before the try means end is never called for a code
        // this call does not hold.
        if (guardCode != null && !DialGuard.begin(guardCode)) {
            return UssdOutcome.Unverified(
                "",
                "This transaction is already being dialed; nothing was sent again.",
            )
        }
        // The enter/leave pair covers the whole retry chain. The finally block releases it on
        // every exit, including exceptions thrown while dialling.
        DialGuard.enter()
        try {
            // Same-offer connection-retry chain with backoff. The first
            // run-through is the original attempt; the loop below re-dials
            // the same offer while the outcome stays unresolved or fails
            // for a retryable reason.
            var lastOutcome: UssdOutcome? = null
            var stalled = 0
            var network = 0
            while (true) {
                // Each attempt reloads settings and re-resolves the SIM, so a settings change
                // takes effect on the next retry.
                val outcome = runExpressOnce(context, offerCode, phone, offerSim, exactLine, offerId)
                val unresolved = ConnectionRetry.isUnresolved(outcome) ||
                    ConnectionRetry.earlierMayHaveGoneThrough(lastOutcome, outcome)
                // Connection problems, invalid choices and timeouts are
                // retried on the same offer.
                val retry = outcome is UssdOutcome.Failed &&
                    (ConnectionRetry.isConnectionProblem(outcome) ||
                        ConnectionRetry.isInvalidChoice(outcome) ||
                        ConnectionRetry.isTimeout(outcome))
                // A resolved outcome that is not a retryable failure is final, whether it
                // succeeded or failed.
                if (!unresolved && !retry) return outcome
                // Unresolved outcomes are capped at 10 retries; retryable
                // failures at the configured limit.
                if (unresolved) {
                    // Unresolved and retryable-failure retries use separate counters. With the cap
                    // at 10, the eleventh unresolved outcome in a row gives up, after 11 attempts
                    // in total.
                    if (stalled >= ConnectionRetry.MAX_UNVERIFIED_RETRIES) {
                        return ConnectionRetry.gaveUpUnresolved(outcome, stalled)
                    }
                    stalled++
                } else {
                    // With a limit of 3, the fourth retryable failure gives up, after 4 attempts
                    // in total.
                    if (outcome is UssdOutcome.Failed && network >= ConnectionRetry.limitFor(settings, outcome)) {
                        return ConnectionRetry.gaveUp(outcome, network)
                    }
                    network++
                }
                // Do not auto-retry a transaction that is already completed.
                if (ConnectionRetry.alreadyCompleted(settings, transactionCode)) return outcome
                // The total number of retries so far, counting the one about to start.
                val retries = stalled + network
                Log.d("USSD_RETRY", "No final answer, retry $retries: ${outcome.response}")
                // Record this attempt's response text in the response log.
                if (!transactionCode.isNullOrBlank()) {
                    // A failure while writing the log must not end the retry chain.
                    runCatching {
                        val text = ResponseTexts.of(outcome)
                        if (text.isNotBlank()) {
                            settings.responseLog().addRun(transactionCode, System.currentTimeMillis(), text, outcome)
                        }
                    }
                }
                // Wait before re-dialing; stop if the transaction settled
                // in the meantime.
                val baseDelay = if (unresolved) ConnectionRetry.UNVERIFIED_WAIT_MS else ConnectionRetry.settleMillis(outcome)
                // The configured delay is a floor. With 5 000 ms configured and an unresolved
                // outcome, the wait is 5 000 ms, not 3 000 ms.
                val delayMs = maxOf(ConnectionRetry.configuredDelayMs(settings), baseDelay)
                // Saved so the next attempt can judge whether this one may have gone through.
                lastOutcome = outcome
                if (ConnectionRetry.settle(settings, transactionCode, delayMs)) return outcome
                // If the service is switched off during the wait, the last outcome is returned
                // instead of dialling again.
                if (!settings.serviceOn() || ConnectionRetry.alreadyCompleted(settings, transactionCode)) {
                    return outcome
                }
            }
        } finally {
            DialGuard.leave()
            if (guardCode != null) DialGuard.end(guardCode)
        }
    }

    private suspend fun runExpressOnce(
        context: Context,
        offerCode: String?,
        phone: String?,
        offerSim: Int,
        exactLine: Boolean,
        offerId: String?,
    ): UssdOutcome {
        val settings = LocalStore(context).loadSettings()
        // Build the code to dial from the offer code and the customer number.
        val ussd = ExpressUssd.prepare(offerCode, phone)
            .getOrElse { return UssdOutcome.Failed(UssdFailureReason.INVALID_NUMBER, "", it.message ?: "Invalid USSD code") }

        // Clear a leftover menu from a previous dial before taking the line.
        withContext(Dispatchers.IO) { TelnoTroAccessibilityService.cancelStray(1) }

        // With exactLine, offerSim is used as given and the SIM settings are ignored.
        val sim = if (exactLine) offerSim else
            UssdPattern.resolveSim(offerSim, settings.ussdSim, settings.ussdBoth)
        // If the slot has no active line, this fails before anything is dialled.
        val sub = SimLines.exact(context, sim)
            ?: return UssdOutcome.Failed(
                UssdFailureReason.CARRIER_ERROR, "",
                "SIM $sim is not available on this phone. Choose the Bingwa SIM in Settings. Nothing was dialed",
            )

        val result = ExpressUssdExecutor(context).run(
            ussd.fullCode, ussd, sub,
            // Initial response timeout from the offer's rules, 45 s by default.
            timeoutMs = OfferRules.initialTimeoutMs(
                OfferRules.settingsFor(LocalStore(context), offerId, offerCode),
                45_000L,
            ),
        )
        // Only a Success marks the pattern verified, and it is keyed by the original offer code.
        if (result is UssdOutcome.Success) LocalStore(context).markPatternVerified(ussd.original)
        return result
    }

    /**
     * Runs the order in the accessibility service. Re-checks the token
     * immediately before delegating so a caller holding a stale UI state
     * can't bypass the gate.
     *
     * [transactionCode], [offerId] and [retryDone] are passed on when
     * known. When [scheduleId] is supplied, [offerName] and [amount] are
     * passed on as well.
     */
    fun startAdvanced(
        context: Context,
        offerCode: String?,
        phone: String?,
        offerSim: Int,
        routeConfig: JSONObject?,
        transactionCode: String? = null,
        offerId: String? = null,
        retryDone: Int = 0,
        // Missed-schedule fields (all optional); only sent when scheduleId
        // is set.
        scheduleId: String? = null,
        offerName: String? = null,
        amount: Int = 0,
    ): String? {
        // Without tokens, this returns the message and starts nothing.
        if (!LocalStore(context).canProcessUssd()) return "No tokens left. Buy tokens to keep processing USSD."
        // A fresh random order_id makes every call a distinct order.
        val config = JSONObject().put("order_id", "manual_${UUID.randomUUID()}")
            // Pass through whatever the caller supplied.
            .put("ussd_code", offerCode ?: "").put("customer_phone", phone ?: "")
            .put("dialing_sim", offerSim)
        if (routeConfig != null) config.put("route_config", routeConfig)
        if (!transactionCode.isNullOrBlank()) config.put("transaction_code", transactionCode)
        if (!offerId.isNullOrBlank()) config.put("offer_id", offerId)
        // A retry_done of 0 is left out of the config rather than sent.
        if (retryDone > 0) config.put("retry_done", retryDone)
        if (!scheduleId.isNullOrBlank()) {
            config.put("schedule_id", scheduleId)
            config.put("offer_name", offerName ?: "")
            config.put("amount", amount)
        }
        return TelnoTroAccessibilityService.startOrderFromApp(context, config)
    }
}
