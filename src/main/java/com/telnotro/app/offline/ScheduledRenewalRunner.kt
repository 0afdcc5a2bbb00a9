/*
 * Runs due scheduled renewals from a throttled tick that starts one background sweep at a time.
 * The sweep resets EXECUTING entries that have run too long, repairs and saves changed schedules,
 * then handles each due entry in turn. Each entry first tries an advanced launch, whose result
 * comes back later through finishAdvanced; if that launch cannot start, the entry is dialed
 * directly under the shared dial lock and finished in place. Both paths end in complete, which
 * records and reports the result, queues connection failures for retry and stamps the schedule
 * through RenewalSchedule.afterRun. The raw prefs sched_exec_<id> and engage_retry_<id> carry a
 * run's start time and a bot's last network retry from one sweep to the next.
 */
package com.telnotro.app.offline

import android.content.Context
import android.util.Log

import com.telnotro.app.accessibility.TelnoTroAccessibilityService
import com.telnotro.app.data.LocalStore
import com.telnotro.app.engage.EngageBot
import com.telnotro.app.engage.EngageHistory
import com.telnotro.app.execution.ConnectionRetry
import com.telnotro.app.execution.LaunchPlan
import com.telnotro.app.execution.OfferRules
import com.telnotro.app.execution.SmartOfferLaunch
import com.telnotro.app.execution.UssdRunner
import com.telnotro.app.model.ScheduledRenewal
import com.telnotro.app.network.OfferDto
import com.telnotro.app.sms.SmsActivityLog
import com.telnotro.app.transactions.ResultReporter
import com.telnotro.app.transactions.TransactionEvents
import com.telnotro.app.utils.ExpressUssd
import com.telnotro.app.utils.UssdPattern

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

import org.json.JSONException

/**
 * Runs the phone's due scheduled renewals on every tick, resets runs that
 * got stuck in EXECUTING, and records each run's result.
 */
object ScheduledRenewalRunner {
    private const val TAG = "RenewalRunner"
    /**
     * Six minutes: an EXECUTING entry older than this is reset, but only when the accessibility
     * service is idle or disabled.
     */
    private const val STUCK_MILLIS = 6 * 60_000L
    /**
     * Minimum gap between non-forced ticks. A tick 10 s after the last accepted one returns at
     * once; a tick 20 s or more after it goes ahead.
     */
    private const val MIN_GAP_MILLIS = 20_000L
    /**
     * Time of the last accepted tick. It is read and written only in tick, from whatever thread
     * calls it.
     */
    @Volatile private var lastCheck = 0L
    /**
     * True while a sweep launched by tick is running. It is set by compareAndSet and cleared in
     * that sweep's finally block.
     */
    private val busy = AtomicBoolean(false)

    fun tick(context: Context, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // force skips only this throttle. It does not skip the busy check below.
        if (!force && now - lastCheck < MIN_GAP_MILLIS) return
        // A tick that loses this race returns without moving lastCheck, so the throttle keeps
        // counting from the running sweep's start.
        if (!busy.compareAndSet(false, true)) return
        lastCheck = now
        // The application context is used so the coroutine does not keep the caller's context.
        val ctx = context.applicationContext
        // A new scope is created on each tick, so the caller's lifecycle never cancels the sweep.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                sweep(ctx)
            } catch (e: Exception) {
                Log.w(TAG, "sweep failed: ${e.message}")
            } finally {
                // Clearing the flag in finally means a failed sweep cannot block every later tick
                // at the compareAndSet.
                busy.set(false)
            }
        }
    }

    suspend fun sweep(context: Context) {
        val store = LocalStore(context)
        // With the service off, nothing is reset, repaired, dialed or rescheduled, and the final
        // alarm reschedule is skipped too.
        if (!store.serviceOn()) return
        val now = System.currentTimeMillis()

        // 1) Reset a ScheduledRenewal stuck in EXECUTING when the
        //    device's accessibility service is gone or no longer dialing.
        store.loadScheduledRenewals()
            .filter { it.status == "EXECUTING" }
            .forEach { exec ->
                val started = store.rawPref("sched_exec_${exec.id}")?.toLongOrNull()
                    ?: (RenewalSchedule.parse(exec.scheduledDateTime) ?: now)
                // The start time comes from the pref, or else the scheduled time, or else now. If
                // neither can be read, started equals now and the entry cannot be reset in this
                // sweep. Example: started at 10:00 and now is 10:07, so 7 min is more than 6 min
                // and the entry is reset.
                if (now - started > STUCK_MILLIS &&
                    (TelnoTroAccessibilityService.isIdle() ||
                        !TelnoTroAccessibilityService.isEnabledInSettings(context))
                ) {
                    // The start stamp is cleared so it cannot affect a later run of the same
                    // entry.
                    store.setRawPref("sched_exec_${exec.id}", null)
                    store.saveScheduledRenewal(
                        RenewalSchedule.afterRun(exec, now, "Did not finish: no answer from the phone", false)
                    )
                    TransactionEvents.notifyChanged()
                }
            }

        // 2) Repair schedules and save the ones that changed.
        val before = store.loadScheduledRenewals()
        // The list is reloaded after step 1, so entries reset there are repaired from their new
        // state.
        val repaired = before.map { RenewalSchedule.repair(it, now) }
        if (repaired != before) {
            // Only entries that repair changed are written back, matched by value equality against
            // the loaded list.
            repaired.filterNot { it in before }.forEach { store.saveScheduledRenewal(it) }
            runCatching { RenewalAlarm.reschedule(context) }
        }

        // 3) Execute what is due, one dial at a time.
        for (item in repaired.filter { RenewalSchedule.isDue(it, now) }) {
            // A missed run is recorded as failed and is never dialed late.
            if (RenewalSchedule.isMissed(item, now)) {
                store.saveScheduledRenewal(
                    RenewalSchedule.afterRun(item, now, "Missed: the phone was off at ${item.scheduledDateTime}", false)
                )
                TransactionEvents.notifyChanged()
                continue
            }
            val offer = store.cachedOffers().firstOrNull { it.id == item.offerId }
            // Non-digits are removed before normalizing, and null means the number is rejected.
            // When both offer and phone are missing, the message names the offer.
            val phone = UssdPattern.normalizePhone(item.customerPhone.filter { it.isDigit() })
            if (offer == null || phone == null) {
                store.saveScheduledRenewal(
                    RenewalSchedule.afterRun(
                        item, now,
                        if (offer == null) "Offer no longer on this phone" else "Invalid phone number",
                        false
                    )
                )
                TransactionEvents.notifyChanged()
                continue
            }
            // Engage bots wait for the network before running.
            val engage = EngageBot.isEngage(item)
            if (engage) {
                // A bot waiting for the network retries at most every two minutes.
                val retryAt = store.rawPref("engage_retry_${item.id}")?.toLongOrNull() ?: 0L
                // Example: retried at 10:00. A sweep at 10:01 skips the bot; a sweep at 10:02
                // checks the network again. The gap applies only to entries already in
                // PENDING_NETWORK.
                if (item.status == "PENDING_NETWORK" && now - retryAt < 2 * 60_000L) {
                    continue
                }
                val connected = NetworkState.hasConnection(context)
                if (!connected) {
                    // A history line is added only when the bot first starts waiting, so repeated
                    // offline sweeps do not add more.
                    if (item.status != "PENDING_NETWORK") EngageHistory.add(store, item.id, "No network at the scheduled time; waiting")
                    store.saveScheduledRenewal(
                        item.copy(status = "PENDING_NETWORK", lastResult = "Waiting for network")
                    )
                    // This stamp starts the two-minute retry gap checked above.
                    store.setRawPref("engage_retry_${item.id}", now.toString())
                    ScheduledRenewalWorker.onConnect(context)
                    runCatching { RenewalAlarm.reschedule(context) }
                    continue
                }
            }
            // Skip only while the service is available and busy with another run.
            if (TelnoTroAccessibilityService.isEnabledInSettings(context) && !TelnoTroAccessibilityService.isIdle() && TelnoTroAccessibilityService.hasInstance()) continue
            if (engage) EngageHistory.add(store, item.id, "Processing ${offer.name}")

            // EXECUTING is saved before the idempotency check, so an entry resolved as already
            // done goes from EXECUTING straight to SUCCESSFUL.
            store.saveScheduledRenewal(item.copy(status = "EXECUTING", lastResult = "Dialing ${offer.name}"))
            // Idempotency: a rescheduled code that already completed is
            // resolved as done instead of being dialed again.
            val rescheduledCode = OfferRules.rescheduledCode(item.id)
            if (rescheduledCode != null && ConnectionRetry.alreadyCompleted(store, rescheduledCode)) {
                store.saveScheduledRenewal(
                    item.copy(status = "SUCCESSFUL", lastResult = "Already completed; not dialed again")
                )
                continue
            }
            // Try the advanced launch first; dial directly if it cannot start.
            val transactionCode = rescheduledCode ?: "RENEWAL-${item.id.take(8).uppercase()}"
            val advanced = startAdvancedRun(context, store, item, offer, phone, transactionCode)
            // Null means the advanced run started. Its result arrives through finishAdvanced, so
            // this branch only paces the loop and never calls complete.
            if (advanced == null) {
                // Record the start time; the stuck check above uses it
                // (see STUCK_MILLIS).
                store.setRawPref("sched_exec_${item.id}", System.currentTimeMillis().toString())
                // Wait for the service to pick the run up...
                var waited = 0
                // Polls every 250 ms for up to 5 s until the service becomes busy.
                while (TelnoTroAccessibilityService.isIdle() && waited < 5_000) {
                    delay(250); waited += 250
                }
                // ...then for it to finish before starting the next one.
                waited = 0
                // Waits up to 120 s for the run to end. After that the loop moves on even if the
                // service is still busy.
                while (!TelnoTroAccessibilityService.isIdle() && waited < 120_000) {
                    delay(1_000); waited += 1_000
                }
                continue
            }
            Log.d(TAG, "Advanced could not start (${advanced.take(80)}); dialing '${offer.name}' directly")
            // EXECUTING is saved again because startAdvancedRun may have restored the entry as it
            // was before the run.
            store.saveScheduledRenewal(item.copy(status = "EXECUTING", lastResult = "Dialing ${offer.name}"))
            // The lock shared with OfflineRunner keeps direct dials from overlapping.
            val outcome = OfflineRunner.dialLock.withLock {
                // The direct dial gets rescheduledCode, which may be null, and not the RENEWAL-
                // code built for the advanced launch.
                UssdRunner.runExpress(
                    context, offer.executableCode, phone, offer.dialingSim,
                    transactionCode = rescheduledCode, offerId = offer.id
                )
            }
            complete(context, store, item, offer, phone, rescheduledCode, ExpressUssd.stateOf(outcome), ExpressUssd.evidenceOf(outcome), engage)
        }

        // Always reschedule the alarm after processing.
        runCatching { RenewalAlarm.reschedule(context) }
    }

    /** Starts the client advanced automation for one ScheduledRenewal;
     *  returns null when it started, else a reason (caller dials directly
     *  instead). */
    private fun startAdvancedRun(
        context: Context,
        store: LocalStore,
        item: ScheduledRenewal,
        offer: OfferDto,
        phone: String,
        transactionCode: String
    ): String? = when (val plan = SmartOfferLaunch.prepare(offer, phone)) {
        is LaunchPlan.Blocked -> plan.reason
        is LaunchPlan.Ready -> {
            // EXECUTING is saved first so the later finishAdvanced callback accepts the entry.
            store.saveScheduledRenewal(item.copy(status = "EXECUTING", lastResult = "Dialing ${offer.name}"))
            // A non-null return is the engine's refusal reason. A Blocked plan returns its reason
            // without saving anything.
            UssdRunner.startAdvanced(
                context, plan.ussdCode, phone, offer.dialingSim,
                plan.routeConfig, transactionCode, offer.id,
                scheduleId = item.id, offerName = offer.name, amount = offer.price
            )?.also {
                // Engine refused -> restore the item for the direct fallback.
                store.saveScheduledRenewal(item)
            }
        }
    }

    /** Finishes an advanced run: marks the item from its evidence. A stale
     *  callback for an item that is no longer EXECUTING is ignored. */
    @Throws(IOException::class, JSONException::class)
    fun finishAdvanced(context: Context, scheduleId: String, state: String, evidence: String) {
        val store = LocalStore(context)
        val item = store.loadScheduledRenewals().firstOrNull { it.id == scheduleId } ?: return
        // Without this check, a late callback could overwrite an entry that was already reset or
        // rescheduled.
        if (item.status != "EXECUTING") return
        // Clearing the start stamp keeps the stuck check in sweep from resetting the run after it
        // has finished.
        if (store.rawPref("sched_exec_${scheduleId}") != null) store.setRawPref("sched_exec_${scheduleId}", null)
        val offer = store.cachedOffers().firstOrNull { it.id == item.offerId }
        // Unlike sweep, an invalid number does not stop the run; the raw stored number is used
        // instead.
        val phone = UssdPattern.normalizePhone(item.customerPhone.filter { it.isDigit() }) ?: item.customerPhone
        // Without a cached offer, complete cannot run, so only the schedule is stamped. It counts
        // as a success only when state is exactly SUCCESSFUL.
        if (offer == null) {
            store.saveScheduledRenewal(
                RenewalSchedule.afterRun(item, System.currentTimeMillis(), "$state: ${evidence.take(120)}", state == "SUCCESSFUL")
            )
            TransactionEvents.notifyChanged()
            return
        }
        // The rescheduled code is derived again from the entry id, because the callback does not
        // carry it.
        complete(
            context, store, item, offer, phone,
            OfferRules.rescheduledCode(item.id), state, evidence, EngageBot.isEngage(item)
        )
    }

    /**
     * Shared ending for both run paths. It logs and reports the state, sends connection failures
     * either to the bot's network wait or to the reschedule queue, then stamps the schedule and
     * notifies listeners. A bot connection failure returns early, so afterRun is not applied and
     * the schedule does not advance.
     */
    @Throws(JSONException::class)
    private fun complete(
        context: Context,
        store: LocalStore,
        item: ScheduledRenewal,
        offer: OfferDto,
        phone: String,
        rescheduledCode: String?,
        state: String,
        evidence: String,
        engage: Boolean
    ) {
        Log.d(TAG, "'${offer.name}' for $phone -> $state")
        val success = state == "SUCCESSFUL"
        // Codes beginning with RENEWAL- are neither stored nor reported as USSD results.
        if (rescheduledCode != null && !rescheduledCode.startsWith("RENEWAL-")) {
            store.recordUssdResult(rescheduledCode, state, evidence)
            // Report only the terminal states from a scheduled run.
            if (state == "SUCCESSFUL" || state == "FAILED") {
                ResultReporter.reportByCode(context, rescheduledCode, state, evidence)
            }
        }
        // The bot waits for the network again instead of being requeued. The next sweep retries it
        // after the two-minute gap.
        if (engage && !success && OfferRules.isConnection(state, evidence)) {
            store.saveScheduledRenewal(
                item.copy(status = "PENDING_NETWORK", lastResult = "Connection problem; will retry")
            )
            store.setRawPref("engage_retry_${item.id}", System.currentTimeMillis().toString())
            EngageHistory.add(store, item.id, "Connection problem; will retry")
            ScheduledRenewalWorker.onConnect(context)
            runCatching { RenewalAlarm.reschedule(context) }
            return
        }
        // Connection problems move the offer into the reschedule queue.
        if (!success && OfferRules.isConnection(state, evidence)) {
            // Only this branch passes the entry id to reschedule; the RENEWAL- branch does not.
            if (rescheduledCode != null) {
                OfferRules.reschedule(
                    store, offer.id, offer.name, phone, rescheduledCode,
                    System.currentTimeMillis(), item.id
                )
            } else {
                // No rescheduled code: reschedule under the renewal's own code.
                OfferRules.reschedule(
                    store, offer.id, offer.name, phone,
                    "RENEWAL-${item.id.take(8).uppercase()}", System.currentTimeMillis()
                )
            }
        }
        // Record the run's result.
        val updated = RenewalSchedule.afterRun(
            item, System.currentTimeMillis(),
            if (success) "Successful" else "$state: ${evidence.take(120)}",
            success
        )
        store.saveScheduledRenewal(updated)
        // Engage bots also get the raw state and evidence after the schedule is saved.
        if (engage) EngageBot.onRunResult(context, item, state, evidence)
        SmsActivityLog.add(context, "RENEWAL", "RENEWAL", "$phone ${offer.name}: $state")
        TransactionEvents.notifyChanged()
    }
}
