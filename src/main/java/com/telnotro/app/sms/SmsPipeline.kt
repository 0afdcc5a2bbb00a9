/*
 * Takes one incoming payment SMS from any trigger through intake, storage, cloud sync and, when
 * every gate passes, a USSD dial of the matched offer. process runs the Unmask hook and the intake
 * check, sends ignored messages on to EngageBot or ConfirmationAttach, and hands accepted payments
 * to handle. handle saves the payment, starts a background sync whose result completes a deferred,
 * applies the gates, matches an offer and then either dials it under OfflineRunner's lock
 * (Express) or waits for the sync and the accessibility service before an offline dial (Advanced).
 * runLocally dials, lets the chain continue, then records, replies, reports or saves the result.
 * The single ledger's "exec:" and "reply:" claims keep a dial or a reply from running twice for
 * one transaction code, across triggers and coroutines.
 */
package com.telnotro.app.sms

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.telnotro.app.accessibility.TelnoTroAccessibilityService
import com.telnotro.app.data.LocalStore
import com.telnotro.app.data.ResponseTexts
import com.telnotro.app.engage.EngageBot
import com.telnotro.app.execution.AutoRetry
import com.telnotro.app.execution.AutoTopupRunner
import com.telnotro.app.execution.ExpressChain
import com.telnotro.app.execution.ExpressChainRun
import com.telnotro.app.execution.OfferRules
import com.telnotro.app.execution.PollPacing
import com.telnotro.app.execution.SwitchEngine
import com.telnotro.app.execution.TokenRefresh
import com.telnotro.app.execution.UssdCleanup
import com.telnotro.app.execution.UssdFailureReason
import com.telnotro.app.execution.UssdOutcome
import com.telnotro.app.execution.UssdRunner
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.SmartOfferExecutionClient
import com.telnotro.app.offline.OfflineRunner
import com.telnotro.app.offline.PaymentSyncWorker
import com.telnotro.app.transactions.TransactionEvents
import com.telnotro.app.utils.ContactSaver
import com.telnotro.app.utils.ExpressUssd
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import java.util.Locale

/**
 * Single entry point for incoming M-PESA SMS, whatever trigger delivered it.
 *
 * Runs the intake checks, queues the accepted payment and starts the cloud sync,
 * applies the pre-dial gates (service, age, blacklist, recipient, tokens), matches
 * the offer and hands it to Express USSD or, in Advanced mode, to the accessibility
 * service with an offline fallback.
 */
object SmsPipeline {

    private const val TAG = "SmsPipeline"

    /** SMS older than this is not dialed automatically. */
    const val MAX_AUTO_AGE_MILLIS = 12L * 60L * 60_000L

    /**
     * Cached ledger and the application context it was built for; both are read and written only
     * inside the synchronized ledger().
     */
    private var sharedLedger: ProcessedSmsLedger? = null
    private var ledgerContext: Context? = null

    /**
     * One ledger over the named preferences file, shared by every call (a new one is built only
     * for another application context). Claims made here (intake, "exec:" and "reply:" keys) are
     * shared by every trigger and every launch below.
     */
    @Synchronized
    fun ledger(context: Context): ProcessedSmsLedger {
        val app = context.applicationContext
        // The context is compared by identity, so any other application context object gets a
        // freshly built ledger that replaces the cached one.
        sharedLedger?.takeIf { ledgerContext === app }?.let { return it }
        return ProcessedSmsLedger(
            PrefsLedgerStore(
                app.getSharedPreferences("processed_sms_ledger", Context.MODE_PRIVATE),
            ),
        ).also {
            sharedLedger = it
            ledgerContext = app
        }
    }

    /**
     * Process one incoming SMS from any trigger. [origin] names the trigger and is
     * used only in log lines.
     */
    fun process(
        context: Context,
        sender: String?,
        body: String?,
        receivedAtMillis: Long?,
        origin: String,
    ) {
        // The application context, not the caller's, is passed on to everything below, including
        // the coroutines handle launches that outlive this call.
        val app = context.applicationContext
        PollPacing.noteActivity()
        val store = LocalStore(app)
        // These settings are used here only for processMpesa; handle loads its own copy.
        val settings = store.loadSettings()

        // Masked-number notices are handled by Unmask; any failure falls through to the normal intake.
        if (runCatching { Unmask.onInbound(app, store, sender, body) }.getOrDefault(false)) return
        // The ledger is passed in so intake can claim the transaction code; a code that was
        // already claimed comes back as Duplicate and stops here.
        val evaluated = SmsIntake.evaluate(
            sender = sender,
            body = body,
            receivedAtMillis = receivedAtMillis,
            authorized = store.loadAuthorizedSenders(),
            processMpesa = settings.processMpesa,
            ledger = ledger(app),
        )
        val accepted = when (evaluated) {
            is SmsIntakeResult.Ignored -> {
                Log.d(TAG, "[$origin] ignored SMS from $sender: ${evaluated.reason}")
                // Messages meant for EngageBot are consumed there.
                val wasEngageSms = runCatching {
                    // The || short-circuits, so onTopupSms is asked only when onInbound returned
                    // false; an exception in either counts as not consumed.
                    EngageBot.onInbound(app, sender, body, receivedAtMillis) ||
                        EngageBot.onTopupSms(app, sender, body, receivedAtMillis)
                }.getOrDefault(false)
                if (wasEngageSms) return
                // A confirmation message is attached to its transaction instead of being logged as ignored.
                val confirmed = runCatching {
                    ConfirmationAttach.tryAttach(app, sender, body, receivedAtMillis)
                }.getOrNull()
                if (confirmed != null) {
                    SmsActivityLog.add(app, sender, "CONFIRMATION", "saved with transaction $confirmed")
                    // The sync runs right away so the attached confirmation reaches the account;
                    // its result and any exception are ignored.
                    runCatching { PaymentSyncWorker.syncNow(app) }
                } else {
                    SmsActivityLog.add(app, sender, "IGNORED", evaluated.reason)
                }
                return
            }
            is SmsIntakeResult.Duplicate -> {
                Log.d(TAG, "[$origin] duplicate ${evaluated.transactionCode}; already handled")
                return
            }
            is SmsIntakeResult.Accepted -> evaluated
        }
        handle(app, store, accepted.payment, accepted.source, origin)
    }

    private fun handle(
        context: Context,
        store: LocalStore,
        accepted: ParsedPayment,
        source: String,
        trigger: String,
    ) {
        // Settings are loaded again here and used for autoSaveCustomers and advancedMode.
        val settings = store.loadSettings()
        // Resolve a masked recipient number on this phone before anything routes on it.
        val payment = if (accepted.isPhoneMasked && accepted.normalizedPhone == null && store.serviceOn()) {
            runCatching { Unmask.resolveNow(context, store, accepted) }.getOrNull()?.let { resolved ->
                accepted.copy(
                    normalizedPhone = resolved,
                    customerPhone = resolved,
                    isPhoneMasked = false,
                ).also {
                    SmsActivityLog.add(context, accepted.sender, "UNMASK", "${accepted.transactionCode}: hidden number matched $resolved on this phone")
                }
            } ?: accepted
        } else accepted

        val phone = payment.normalizedPhone
        Log.d(
            TAG,
            "[$trigger] accepted ${payment.transactionCode} " +
                "Ksh${payment.amount} via $source, recipient=${phone ?: "unreliable"}",
        )
        UssdCleanup.noteMpesa()

        if (store.serviceOn()) {
            // Cancel any stray USSD dialog off the calling thread.
            Thread { runCatching { TelnoTroAccessibilityService.cancelStray() } }.start()
        }

        // Persist first; if saving fails, release the ledger claim so a later trigger retries.
        try {
            // If queuePayment throws, nothing below runs: no sync, no reply and no dial for this
            // trigger.
            store.queuePayment(payment)
        } catch (t: Throwable) {
            ledger(context).release(ProcessedSmsLedger.txKey(payment.transactionCode))
            Log.e(TAG, "could not save ${payment.transactionCode}; released for retry", t)
            return
        }
        TransactionEvents.notifyChanged()
        SmsActivityLog.add(context, payment.sender, "ACCEPTED",
            "${payment.transactionCode} Ksh${payment.amount} via $source (found by $trigger)")
        // Two saves run side by side: this queued work waits for a network connection, while the
        // coroutine below tries at once and reports its result.
        scheduleSync(context)

        // Save the payment to the account in the background. The outcome is logged and
        // tells the offline fallbacks below whether the cloud already has the payment.
        val cloudSaved = CompletableDeferred<Boolean>()
        // This scope is not tied to any lifecycle, so the coroutine runs even after handle has
        // returned.
        CoroutineScope(Dispatchers.IO).launch {
            val synced = runCatching {
                PaymentSyncWorker.syncNow(context)
            }.getOrDefault(false)
            // Completed exactly once, here; only the Advanced branch and the offline top-up branch
            // await it, each for up to 10 s.
            cloudSaved.complete(synced)
            if (!synced) SmsActivityLog.add(context, payment.sender, "SYNC",
                "${payment.transactionCode} not saved to your account yet (offline or not signed in); it will retry")
        }

        // ── Gate: service must be ON --------------------------------------------------
        if (!store.serviceOn()) {
            store.recordUssdResult(payment.transactionCode, "UNMATCHED", "Service is off; payment saved, USSD not started")
            SmsActivityLog.add(context, payment.sender, "NO USSD", "${payment.transactionCode}: service is switched off")
            // The paused reply needs a known recipient and an SMS no older than 12 hours; an SMS
            // without a receive time has age 0 and always qualifies.
            if (phone != null && age(payment) <= MAX_AUTO_AGE_MILLIS) {
                replyOnce(context, "app_paused", phone, payment)
            }
            return
        }

        // Contacts are saved only for payments without an account number, and only when the number
        // is present.
        if (settings.autoSaveCustomers && (!phone.isNullOrBlank()) && payment.accountNumber == null) {
            ContactSaver.saveContact(context, phone, payment.customerName)
        }

        // ── Gates before dialing: backlog age, blacklist, usable recipient. [reason] is
        //    recorded when USSD does not start. ----------------------------------------
        val ageMillis = age(payment)
        // Each branch below sets both proceed and reason; replyUnavailable becomes true only when
        // matching is unresolved.
        var replyUnavailable = false
        var proceed: Boolean
        var reason: String
        // Age is checked before the recipient. For example, 12 h 59 min is 46,740,000 ms, which
        // exceeds the limit, and integer division by 3,600,000 shows it as "12 hours old".
        if (ageMillis > MAX_AUTO_AGE_MILLIS) {
            reason = "SMS is ${ageMillis / 3_600_000} hours old; not dialed automatically, run it manually if needed"
            proceed = false
        } else if (phone != null) {
            // The blacklist match is exact string equality against the normalized phone.
            if (store.loadBlacklistedCustomersList().any { it.phone == phone }) {
                // This reply goes straight to AutoReplyDispatcher and takes no "reply:" claim,
                // unlike the replies sent through replyOnce.
                AutoReplyDispatcher.send(
                    context,
                    actionId = "customer_blacklisted",
                    phone = phone,
                    mpesaCode = payment.transactionCode,
                    offerName = "Blacklisted",
                    amount = payment.amount.toString(),
                )
                reason = "Customer is blacklisted; USSD not started"
                proceed = false
            } else {
                reason = ""
                proceed = true
            }
        } else {
            reason = if (payment.accountNumber != null) {
                "PayBill Account Number \"${payment.accountNumber}\" is not a usable phone number; USSD not started, check it"
            } else {
                "Recipient number is missing or masked in the SMS; USSD not started"
            }
            // Unmask.ask runs only for masked numbers; a false result or an exception keeps the
            // earlier reason.
            if (payment.isPhoneMasked &&
                runCatching { Unmask.ask(context, store, payment) }.getOrDefault(false)
            ) {
                reason = "Unmatched - waiting for customer number. The phone's contacts had no match, so the full M-PESA message was sent to Safaricom (334). The offer is delivered when the number arrives"
            }
            proceed = false
        }

        // ── Token gate: no token => no USSD is started --------------------------------
        if (proceed && !TokenRefresh.canProcess(context, store)) {
            reason = "No tokens left. Buy tokens to keep processing USSD. USSD not started"
            proceed = false
        }

        // ── Match the payment to one offer ---------------------------------------------
        var offer: OfferDto? = null
        var considerOffline = false
        if (proceed) {
            // Any exception from SwitchEngine is ignored, and matching then goes ahead.
            runCatching { SwitchEngine.apply(context) }
            when (val match = OfferMatcher.match(payment.amount, payment.rawMessage, store.cachedOffers())) {
                is OfferMatch.Matched -> offer = match.offer
                is OfferMatch.Unresolved -> {
                    reason = "${match.reason}; USSD not started"
                    // No active offer at this price: the offline top-up may take it.
                    considerOffline = store.cachedOffers().none { it.active && it.price == payment.amount }
                    proceed = false
                    replyUnavailable = true
                }
            }
        }

        // proceed can only still be true when the phone is known and a match was found, so this
        // branch covers every dialing case.
        if (proceed && offer != null && phone != null) {
            // A local val is copied so the coroutines below get a non-null offer.
            val offerToRun: OfferDto = offer
            // The success reply is sent before any dial and in both modes, without a "reply:"
            // claim.
            AutoReplyDispatcher.send(
                context,
                actionId = "successful_response",
                phone = phone,
                firstName = "Valued",
                surname = "Customer",
                mpesaCode = payment.transactionCode,
                offerName = offerToRun.name,
                amount = payment.amount.toString(),
                offerPrice = offerToRun.price.toString(),
            )

            // Express: dial on this phone, once per transaction.
            if (!settings.advancedMode) {
                val claim = ledger(context)
                // The key is upper-cased, so "abc123" and "ABC123" share one claim; the Advanced
                // offline dial checks the same key, so one transaction is dialed at most once.
                if (!claim.claim("exec:${payment.transactionCode.uppercase(Locale.ROOT)}")) {
                    Log.w(TAG, "Express already ran for ${payment.transactionCode}; not dialing again")
                    return
                }
                CoroutineScope(Dispatchers.IO).launch {
                    // The lock is OfflineRunner's, so an Express dial never overlaps an offline
                    // dial on this phone.
                    OfflineRunner.dialLock.withLock {
                        runLocally(context, store, payment, offerToRun, phone, "EXPRESS")
                    }
                }
            }
            if (settings.advancedMode) {
                val enabledInSettings = TelnoTroAccessibilityService.isEnabledInSettings(context)
                SmsActivityLog.add(
                    context,
                    payment.sender,
                    "ADVANCED",
                    if (enabledInSettings) {
                        "${payment.transactionCode}: '${offerToRun.name}' received; the Accessibility Service will run it"
                    } else {
                        "${payment.transactionCode}: Accessibility Service is OFF, so Advanced Mode cannot run '${offerToRun.name}'. Turn it on in Android Settings"
                    },
                )
            }
            if (settings.advancedMode) {
                CoroutineScope(Dispatchers.IO).launch {
                    // Wait up to 10s for the cloud sync; a saved payment needs no offline dial.
                    val synced = withTimeoutOrNull(10_000L) { cloudSaved.await() }
                    // It also stops if the service was switched off during the wait.
                    if (synced == true || !store.serviceOn()) return@launch
                    // Wait (up to 60s) until the accessibility service is idle.
                    var waited = 0
                    // This polls every 100 ms, at most 600 times; it exits at once if the service
                    // is disabled in settings, and after 60 s it goes on even if the service is
                    // still busy.
                    while (
                        TelnoTroAccessibilityService.isEnabledInSettings(context) &&
                        !TelnoTroAccessibilityService.isIdle() &&
                        waited < 60_000
                    ) {
                        delay(100L)
                        waited += 100
                    }
                    if (!ledger(context).claim("exec:${payment.transactionCode.uppercase(Locale.ROOT)}")) return@launch
                    SmsActivityLog.add(
                        context,
                        payment.sender,
                        "OFFLINE",
                        "${payment.transactionCode}: no internet; dialing '${offerToRun.name}' from the phone",
                    )
                    // The offline path dials through OfflineRunner.dial, not through runLocally.
                    OfflineRunner.dial(context, store, payment, offerToRun, phone, "OFFLINE")
                }
            }
            // Every dispatched case ends here; the lines below run only when USSD was not started.
            return
        }

        Log.w(TAG, "${payment.transactionCode}: $reason")
        if (reason.isNotBlank()) {
            store.recordUssdResult(payment.transactionCode, "UNMATCHED", reason)
            SmsActivityLog.add(context, payment.sender, "NO USSD", "${payment.transactionCode}: $reason")
        }
        // The "unavailable_offer" reply is sent once per transaction through the ledger claim.
        if (replyUnavailable && phone != null) {
            replyOnce(context, "unavailable_offer", phone, payment)
        }
        if (considerOffline && phone != null) {
            CoroutineScope(Dispatchers.IO).launch {
                // A null result (the 10 s timeout) or false both lead to the offline top-up; only
                // a confirmed cloud save skips it.
                val synced = withTimeoutOrNull(10_000L) { cloudSaved.await() }
                if (synced == true) return@launch
                AutoTopupRunner.considerOffline(
                    context, store, payment.transactionCode, payment.amount, phone,
                )
            }
        }
    }

    /**
     * Dials [offerToRun] on this phone, lets [ExpressChainRun] continue with a recommended
     * offer, then records, reports and syncs the result. [mode] labels the log entries.
     */
    internal suspend fun runLocally(
        context: Context,
        store: LocalStore,
        parsed: ParsedPayment,
        offerToRun: OfferDto,
        recipient: String,
        mode: String,
    ) {
        // The outcome of this first attempt is the starting state passed to the chain below.
        val outcome = UssdRunner.runExpress(
            context,
            offerToRun.executableCode,
            recipient,
            offerToRun.dialingSim,
            transactionCode = parsed.transactionCode,
            offerId = offerToRun.id,
        )
        // A missing token ends the run here: no chain, no customer reply, no sync and no retry.
        if (outcome is UssdOutcome.Failed && outcome.reason == UssdFailureReason.NO_TOKEN) {
            store.recordUssdResult(parsed.transactionCode, "UNMATCHED", "${outcome.detail} USSD not started")
            SmsActivityLog.add(context, parsed.sender, mode, "${parsed.transactionCode}: ${outcome.detail} USSD not started")
            TransactionEvents.notifyChanged()
            return
        }
        // These are vars because the chain result replaces them.
        var state = ExpressUssd.stateOf(outcome)
        var evidence = ExpressUssd.evidenceOf(outcome)
        Log.d(TAG, "$mode '${offerToRun.name}' -> $state | $evidence")
        store.responseLog().add(
            parsed.transactionCode,
            System.currentTimeMillis(),
            ResponseTexts.kind("attempt", outcome),
            ResponseTexts.of(outcome),
        )

        // The chain gets the first attempt's state and evidence, and returns every attempt
        // together with the final state and evidence.
        val chain = ExpressChainRun.continueIfRecommended(
            context, store, offerToRun, parsed.transactionCode, recipient, state, evidence, mode,
        )
        val attempts = chain.attempts
        state = chain.state
        evidence = chain.evidence

        // A success reached through a later chain step is recorded as a fallback.
        val fallback = if (state == "SUCCESSFUL" && attempts.size > 1) attempts.last() else null
        // Name and price come from the cached offer with the attempt's id when one exists,
        // otherwise from the attempt's own fields.
        val fallbackOffer = fallback?.let { attempt -> store.cachedOffers().firstOrNull { it.id == attempt.offerId } }
        val fallbackName = if (fallback != null) fallbackOffer?.name ?: fallback.name else null
        val fallbackPrice = fallbackOffer?.price ?: fallback?.price
        store.recordUssdResult(
            parsed.transactionCode,
            state,
            evidence,
            fallbackName,
            fallbackPrice,
            fallback?.offerId,
            offerId = offerToRun.id,
            designation = if (fallback != null) "FALLBACK" else "PRIMARY",
        )

        // A successful run never counts as recommended, whatever its evidence holds.
        val recommended = state != "SUCCESSFUL" && ExpressChain.recommended.containsMatchIn(evidence)
        if (state == "FAILED") {
            // Only FAILED triggers a customer reply, and each action id is sent at most once per
            // transaction.
            replyOnce(context, if (recommended) "offer_recommended" else "failed_request", recipient, parsed, offerToRun)
        }
        // Connection failures are kept away from EngageBot; other failures, and recommendations,
        // are passed to it.
        val connection = state == "FAILED" && OfferRules.isConnection(state, evidence)
        if ((state == "FAILED" || recommended) && !connection) {
            runCatching { EngageBot.onRecommended(context, recipient, offerToRun, parsed.transactionCode) }
        }
        runCatching { store.localTopups().onResult(parsed.transactionCode, state, evidence) }
        TransactionEvents.notifyChanged()

        // Any state other than SUCCESSFUL, FAILED or CANCELLED is reported to the server, and only
        // when a non-blank device token exists; final states are saved locally and synced instead.
        if (state != "SUCCESSFUL" && state != "FAILED" && state != "CANCELLED") {
            // Not final yet: report the current state to the server.
            store.deviceToken()?.takeIf { it.isNotBlank() }?.let { token ->
                runCatching {
                    // A new client is built for each report; any exception from it is swallowed.
                    SmartOfferExecutionClient(com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL, null, token)
                        .reportStateByCode(parsed.transactionCode, state, chain = attempts, evidence = evidence)
                }
            }
        } else {
            val array = JSONArray(attempts.map { it.toJson() })
            store.saveLocalResult(parsed.transactionCode, state, evidence, array)
            scheduleSync(context)
            runCatching { PaymentSyncWorker.syncNow(context) }
        }
        TransactionEvents.notifyChanged()
        // AutoRetry is called for every outcome that reaches this point; exceptions from it are
        // ignored.
        runCatching {
            AutoRetry.afterFailure(context, store, offerToRun.id, parsed.transactionCode, recipient, state, evidence, 0)
        }
        SmsActivityLog.add(context, parsed.sender, mode, "${parsed.transactionCode}: $state | $evidence")
    }

    private fun age(payment: ParsedPayment): Long {
        // A missing receive time gives age 0, so such an SMS is never held back by the 12-hour
        // gate.
        val received = payment.smsReceivedAtMillis ?: return 0L
        return System.currentTimeMillis() - received
    }

    /** Sends [actionId] to the customer at most once per transaction. */
    private fun replyOnce(
        context: Context,
        actionId: String,
        phone: String,
        parsed: ParsedPayment,
        offer: OfferDto? = null,
    ) {
        val claim = ledger(context)
        val txKey = parsed.transactionCode.uppercase(Locale.ROOT)
        // The key looks like "reply:ABC123:failed_request", so a second call for the same code and
        // action returns without sending.
        if (!claim.claim("reply:$txKey:$actionId")) return
        AutoReplyDispatcher.send(
            context,
            actionId = actionId,
            phone = phone,
            firstName = "Valued",
            surname = "Customer",
            mpesaCode = parsed.transactionCode,
            offerName = offer?.name ?: "your offer",
            amount = parsed.amount.toString(),
            offerPrice = (offer?.price ?: parsed.amount).toString(),
        )
    }

    private fun scheduleSync(context: Context) {
        // Builds a one-time sync that runs only on a connected network.
        val request = OneTimeWorkRequest.Builder(PaymentSyncWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        // KEEP: a sync already queued or running is left as it is.
        WorkManager.getInstance(context).enqueueUniqueWork(
            PaymentSyncWorker.WORK_NAME,
            ExistingWorkPolicy.KEEP,
            request,
        )
    }
}
