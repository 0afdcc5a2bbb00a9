package com.telnotro.app.execution

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.os.HandlerThread
import android.telephony.TelephonyManager
import com.telnotro.app.BuildConfig
import com.telnotro.app.accessibility.TelnoTroAccessibilityService
import com.telnotro.app.core.SettingsController
import com.telnotro.app.dashboard.AirtimePeak
import com.telnotro.app.dashboard.AirtimeToday
import com.telnotro.app.dashboard.HomeFigures
import com.telnotro.app.dashboard.parseAirtimeBalance
import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.LocalLedger
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.AutoTopupClient
import com.telnotro.app.network.AutomaticOfferSwitchingClient
import com.telnotro.app.network.OffersClient
import com.telnotro.app.offline.FallbackSyncWorker
import com.telnotro.app.offline.RenewalAlarm
import com.telnotro.app.sim.SimLines
import com.telnotro.app.transactions.QuickDialRecorder
import com.telnotro.app.utils.ExpressUssd
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * The phone side of remote control.
 *
 * One loop talks to the server on a short cadence:
 *
 *   POST /remote/device/heartbeat      what the phone is, how it is doing
 *   GET  /remote/device/next           the next command for this phone
 *   POST /remote/device/commands/{id}/ack        it has taken the command
 *   POST /remote/device/commands/{id}/result     what came of it
 *
 * Every call carries the device token in the X-Device-Token header.
 */
object RemoteControl {

    /** How often the loop runs. */
    private const val EVERY_MILLIS = 5_000L

    /** The server these routes are on. */
    private val BASE = BuildConfig.TELNOTRO_BASE_URL

    /**
     * Request bodies are always sent as JSON with this media type.
     */
    private val json = "application/json".toMediaType()
    /**
     * The 15-second limit covers the whole call. One result report can therefore hold its thread
     * for up to 72 seconds: four calls of 15 seconds plus four pauses of 3 seconds.
     */
    private val client = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()

    /**
     * Set only by start. Until then, nudge posts nothing.
     */
    private var handler: Handler? = null

    @Volatile
    private var started = false

    /**
     * Whether the phone is already carrying out a long remote command.
     *
     * A second one that arrives meanwhile is rejected rather than queued.
     */
    private val working = AtomicBoolean(false)

    // ───── Figures for the dashboard ───────────────────────────────────
    //
    // Counted at most once every four seconds; between counts the last
    // figures are sent again. The token text is always built fresh.

    @Volatile
    private var figures: HomeFigures.Figures? = null

    @Volatile
    private var figuresAt: Long = 0L

    fun start(context: Context) {
        // A second call returns here, so only one loop and one thread ever exist.
        if (started) return
        started = true
        val app = context.applicationContext
        // Every turn, whether looped or nudged, runs on this one thread. Turns never overlap each
        // other.
        val thread = HandlerThread("remote-control").apply { start() }
        val h = Handler(thread.looper)
        handler = h

        val tick = object : Runnable {
            override fun run() {
                // Whatever one turn fails at, the loop goes round again.
                runCatching { tick(app) }
                // The next turn is queued only after this one ends, so turns are five seconds
                // apart plus however long a turn took.
                h.postDelayed(this, EVERY_MILLIS)
            }
        }
        // The first turn runs straight away, not after five seconds.
        h.post(tick)
    }

    /** Run a turn now rather than in five seconds. */
    fun nudge(context: Context) {
        val app = context.applicationContext
        // This adds one turn in the same queue as the loop. It does not reset the loop's own
        // timing.
        handler?.post { runCatching { tick(app) } }
    }

    private fun tick(context: Context) {
        val store = LocalStore(context)
        // Without a device token there is no heartbeat and no command fetch.
        val token = store.deviceToken()?.takeIf { it.isNotBlank() } ?: return
        // A trailing slash is dropped so the routes below do not get a double slash.
        val base = BASE.trimEnd('/')
        val s = store.loadSettings()

        // ── What the phone looks like right now ──
        val body = JSONObject()
            .put("portal_on", s.hybridPortal)
            .put("mode", if (s.advancedMode) "Advanced" else "Express")
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("paused", !store.serviceOn())
            .put("state_version", System.currentTimeMillis())
            // The last balance reading, and when it was taken.
            .apply {
                // A negative stored balance means no reading yet, and the key is left out.
                store.lastBalance().takeIf { it >= 0 }?.let { put("airtime_balance", it) }
                store.lastBalanceAt().takeIf { it > 0 }?.let { put("balance_at", it) }
            }

        runCatching {
            // A null receiver only returns the last sticky battery broadcast. Nothing is left
            // registered.
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            // A missing broadcast or extra gives -1 for both, and then the battery key is sent
            // only if percent returns a value.
            PhoneVitals.percent(
                intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1,
                intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1,
            )?.let { body.put("battery", it) }
            // Charging or full both count as being on a charger.
            val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            // A missing status reads as -1, which is sent as not charging.
            body.put(
                "charging",
                status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL,
            )
        }

        // Each part of the heartbeat is guarded on its own, so a failure here drops only these
        // keys and the heartbeat still goes out.
        runCatching {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // The signal and the network type are each read on their own, so one
            // failing does not lose the rest.
            runCatching { tm.signalStrength?.level }.getOrNull()
                ?.takeIf { it in 0..4 }?.let { body.put("net_level", it) }
            runCatching { PhoneVitals.generation(tm.dataNetworkType) }.getOrNull()
                ?.let { body.put("net_type", it) }
            tm.networkOperatorName?.takeIf { it.isNotBlank() }
                ?.let { body.put("net_name", it) }
        }

        // The working flag feeds in here, so while a long command runs the heartbeat reflects a
        // busy phone.
        runCatching {
            val ussd = PhoneVitals.ussd(
                SimLines.active(context).isNotEmpty(),
                working.get(),
                s.advancedMode,
                TelnoTroAccessibilityService.isEnabledInSettings(context),
                !store.serviceOn(),
                s.hybridPortal,
            )
            body.put("ussd_available", ussd.available)
            ussd.note?.let { body.put("ussd_note", it) }
        }

        // What the day has used, as AirtimePeak shows it. The ledger is read
        // over the last two days so the whole current day is covered.
        runCatching {
            // Two days is 172,800,000 ms before now.
            val now = System.currentTimeMillis()
            val during = AirtimeToday.total(
                LocalLedger.of(context).entriesSince(now - 2 * 24 * 60 * 60 * 1000L),
                now,
            )
            body.put("airtime_used_today", AirtimePeak.shown(store, now, during))
                .put("used_day", AirtimeToday.dayOf(now))
        }

        // The figures the dashboard draws itself, recounted at most every four
        // seconds rather than on every turn.
        runCatching {
            val now = System.currentTimeMillis()
            // With the five-second loop this normally recounts on every turn. Only a nudged turn
            // within four seconds of the last count reuses the figures. If compute throws,
            // figuresAt is not moved, no home keys are sent this turn and the count is tried again
            // next turn.
            if (now - figuresAt >= 4_000L || figures == null) {
                figures = HomeFigures.compute(context, now)
                figuresAt = now
            }
            figures?.let { f ->
                body.put("home_successful", f.successful)
                    .put("home_failed", f.failed)
                    .put("home_pending", f.pending)
                    .put("home_tokens", HomeFigures.tokensText(store.cachedTokenBalance(), store.cachedExpiry(), now))
                    .put("home_day", f.day)
            }
        }

        // The heartbeat's result is not checked. A failed heartbeat still goes on to fetch a
        // command.
        post("$base/remote/device/heartbeat", token, body)

        // ── One command at a time ──
        //
        // Commands are only asked for while the portal is on, and not while a
        // long command is still running.
        if (!s.hybridPortal) return

        // While a long command runs, no new command is fetched, so it stays waiting on the server.
        if (working.get()) return

        // Any failure, a non-success status or an unparsable body gives null and ends the turn.
        val next = get("$base/remote/device/next", token) ?: return
        val command = next.optJSONObject("command") ?: return
        // A missing id reads as an empty string, and such a command is skipped without an ack.
        val commandId = command.optString("id")
        if (commandId.isBlank()) return

        // Acknowledged as received before anything is carried out.
        post("$base/remote/device/commands/$commandId/ack",
            token, JSONObject().put("status", "RECEIVED"))

        // A missing type reads as an empty string and ends up in RemoteCommands.run.
        val commandType = command.optString("type")
        // The result is sent up to four times, three seconds apart.
        fun report(outcome: RemoteOutcome) {
            val result = JSONObject().put("status", outcome.status)
            // The result map becomes a nested JSON object.
            outcome.result?.let { result.put("result", JSONObject(it)) }
            outcome.error?.let { result.put("error", it) }
            // The pause follows every failed attempt, including the last. After four failures the
            // result is dropped.
            for (attempt in 0 until 4) {
                if (post("$base/remote/device/commands/$commandId/result", token, result)) break
                Thread.sleep(3_000L)
            }
        }

        // The portal switch is read again, in case it was turned off meanwhile.
        val current = store.loadSettings()
        // If the portal was switched off after the first check, these types go to
        // RemoteCommands.run with the portal off.
        if (current.hybridPortal && (commandType == "quick_dial" ||
                commandType == "refresh_balance" ||
                commandType == "retry_transaction" ||
                commandType == "buy_plan")) {
            // The flag is taken here and released only in the worker's finally block.
            if (!working.compareAndSet(false, true)) {
                report(RemoteOutcome("REJECTED", error = "The phone is busy with another request"))
                return
            }
            // These take a while, so the server is told they have started.
            post("$base/remote/device/commands/$commandId/ack",
                token, JSONObject().put("status", "EXECUTING"))
            // The loop keeps sending heartbeats while this thread runs. It does not fetch commands
            // until the flag is cleared.
            Thread {
                val outcome = try {
                    when (commandType) {
                        "buy_plan" -> {
                            val p = command.optJSONObject("params")
                            // A missing plan or amount is passed on as an empty string or 0.
                            RemoteBuy.run(context, p?.optString("plan") ?: "", p?.optInt("amount") ?: 0)
                        }
                        "retry_transaction" -> RemoteRetry.run(context,
                            command.optJSONObject("params")?.optString("code") ?: "")
                        "quick_dial" -> quickDial(context, command.optJSONObject("params") ?: JSONObject())
                        else -> refreshBalance(context, command.optJSONObject("params") ?: JSONObject())
                    }
                } catch (e: Throwable) {
                    // Throwable is caught so that the flag is still released. The exception's
                    // detail is not sent.
                    RemoteOutcome("FAILED", error = "The phone could not carry this out")
                }
                try {
                    // The finally clears the flag even if reporting throws, for example when the
                    // sleep between retries is interrupted.
                    report(outcome)
                } finally {
                    working.set(false)
                }
            }.start()
            // The turn ends here, and the result is reported from the worker thread.
            return
        }

        // Instant commands also need the re-read portal switch to be on.
        val outcome = if (current.hybridPortal && INSTANT_COMMANDS.contains(commandType)) {
            // Carried out straight away, without taking the working flag.
            try {
                // instant runs every type not listed in its branches as sync_offers. A name added
                // to INSTANT_COMMANDS needs its own branch there.
                instant(context, commandType, command.optJSONObject("params") ?: JSONObject())
            } catch (e: Throwable) {
                RemoteOutcome("FAILED", error = "The phone could not carry this out")
            }.also { report(it) }
            // A fresh heartbeat, so the change shows at once.
            runCatching { tick(context) }
            return
        } else {
            // Unknown types, and any command while the portal is off, are answered by
            // RemoteCommands.
            RemoteCommands.run(commandType, current.hybridPortal, BuildConfig.VERSION_NAME)
        }
        report(outcome)
    }

    /**
     * Carries out a command that needs no dialling and answers at once.
     */
    private fun instant(context: Context, type: String, params: JSONObject): RemoteOutcome {
        val store = LocalStore(context)
        val topups = store.localTopups()
        val session = AuthStore(context).load()
        // This is the signed-in session's token, not the device token. When it is null, the
        // server-backed commands fail.
        val token = session?.token

        return when (type) {
            // The offers, the app version and the remote settings in one result.
            "snapshot" -> {
                val s = store.loadSettings()
                val offers = JSONArray()
                store.cachedOffers().forEach {
                    offers.put(JSONObject()
                        .put("id", it.id).put("name", it.name)
                        .put("price", it.price).put("product", it.product)
                        .put("active", it.active))
                }
                val settings = mutableMapOf<String, Any>(
                    "offers" to offers,
                    "app_version" to BuildConfig.VERSION_NAME,
                    "version_code" to BuildConfig.VERSION_CODE,
                )
                RemoteSettings.KEYS.forEach { key ->
                    RemoteSettings.current(key, s, store.serviceOn(), topups.enabled())?.let {
                        settings[key] = it
                    }
                }
                // Left out when no expiry is cached.
                store.cachedExpiry()?.let { settings["subscription_expiry"] = it }
                RemoteOutcome("SUCCESSFUL", settings)
            }

            "set_setting" -> {
                val s = store.loadSettings()
                val step = RemoteSettings.plan(params, s, store.serviceOn(), topups.enabled())
                when (step) {
                    is RemoteChange.Refused ->
                        RemoteOutcome("REJECTED", step.current?.let { mapOf("current" to it) }, step.reason)
                    is RemoteChange.Apply -> {
                        val settings = SettingsController(store)
                        when (step.key) {
                            "paused" -> store.setServiceOn(step.value != "true")
                            "mode" -> settings.setAdvancedMode(step.value == "Advanced")
                            "receive_sim1" -> settings.setReceiveSim1(step.value == "true")
                            "receive_sim2" -> settings.setReceiveSim2(step.value == "true")
                            "auto_save_customers" -> settings.setAutoSaveCustomers(step.value == "true")
                            "engage_bot" -> settings.setEngageBot(step.value == "true")
                            "sim" -> if (step.value == "both") {
                                settings.setUssdSims(true, true)
                            } else {
                                // Any value other than "both" is parsed as a SIM number. If it is
                                // not a number the exception reaches the caller, which reports
                                // FAILED.
                                settings.selectUssdSim(step.value.toInt())
                            }
                            "auto_topup" -> {
                                val on = step.value == "true"
                                // Saved locally first, and saved again once the
                                // server has taken the change.
                                topups.setEnabled(on, true)
                                if (token != null) {
                                    val sent = runCatching {
                                        AutoTopupClient(BASE, token).setEnabled(on)
                                    }
                                    // A failed server call leaves only the first local save in
                                    // place. The outcome is SUCCESSFUL either way.
                                    if (sent.isSuccess) topups.setEnabled(on, false)
                                }
                            }
                        }
                        RemoteOutcome("SUCCESSFUL", mapOf(
                            "key" to step.key, "value" to step.value, "previous" to step.previous))
                    }
                }
            }

            "set_offer_active" -> {
                // Changed through the server.
                val (current, step) = RemoteSettings.planOffer(params, store.cachedOffers())
                when (step) {
                    is RemoteChange.Refused ->
                        RemoteOutcome("REJECTED",
                            step.current?.let { mapOf("current" to it) }, step.reason)
                    is RemoteChange.Apply -> {
                        if (token == null) {
                            RemoteOutcome("FAILED", error = "The phone is signed out")
                        } else {
                            // An Apply from planOffer comes with the matching cached offer.
                            val offer = current!!
                            // The cache and the server read on/off from the status, as SwitchEngine sets it.
                            val on = step.value == "true"
                            val updated = offer.copy(active = on, status = if (on) "Available" else "Disabled")
                            val r = OffersClient(BASE, token, context).update(offer.id, updated)
                            if (r.ok) RemoteOutcome("SUCCESSFUL", mapOf(
                                "offer_id" to offer.id, "active" to (step.value == "true"),
                                "synced" to r.synced))
                            else RemoteOutcome("FAILED", error = r.message)
                        }
                    }
                }
            }

            "list_renewals" -> {
                val items = JSONArray()
                store.loadScheduledRenewals().forEach {
                    items.put(JSONObject()
                        .put("id", it.id)
                        .put("customer_phone", it.customerPhone)
                        .put("offer_name", it.offerName)
                        .put("scheduled_date_time", it.scheduledDateTime)
                        .put("offer_id", it.offerId)
                        .put("auto_renew", it.autoRenew)
                        .put("days_count", it.daysCount)
                        .put("status", it.status)
                        .put("last_result", it.lastResult ?: ""))
                }
                RemoteOutcome("SUCCESSFUL", mapOf("renewals" to items))
            }

            "save_renewal" -> {
                val existing = store.loadScheduledRenewals()
                val offers = store.cachedOffers()
                // The lambda gives the id of a new renewal.
                val (renewal, step) = RemoteSettings.planSaveRenewal(
                    params, existing, offers, System.currentTimeMillis(),
                ) { UUID.randomUUID().toString() }
                when (step) {
                    is RemoteChange.Refused ->
                        RemoteOutcome("REJECTED",
                            step.current?.let { mapOf("current" to it) }, step.reason)
                    is RemoteChange.Apply -> {
                        val saved = renewal!!
                        store.saveScheduledRenewal(saved)
                        // The alarms are set again now rather than at the next launch.
                        runCatching { RenewalAlarm.reschedule(context) }
                        RemoteOutcome("SUCCESSFUL", mapOf("renewal_id" to saved.id))
                    }
                }
            }

            "delete_renewal" -> {
                val existing = store.loadScheduledRenewals()
                val (renewal, step) = RemoteSettings.planDeleteRenewal(params, existing)
                when (step) {
                    is RemoteChange.Refused ->
                        RemoteOutcome("REJECTED",
                            step.current?.let { mapOf("current" to it) }, step.reason)
                    is RemoteChange.Apply -> {
                        val deleted = renewal!!
                        store.deleteScheduledRenewal(deleted.id)
                        runCatching { RenewalAlarm.reschedule(context) }
                        RemoteOutcome("SUCCESSFUL", mapOf("renewal_id" to deleted.id))
                    }
                }
            }

            "cancel_renewal" -> {
                val existing = store.loadScheduledRenewals()
                val (renewal, step) = RemoteSettings.planCancelRenewal(params, existing)
                when (step) {
                    is RemoteChange.Refused ->
                        RemoteOutcome("REJECTED",
                            step.current?.let { mapOf("current" to it) }, step.reason)
                    is RemoteChange.Apply -> {
                        val cancelled = renewal!!
                        store.deleteScheduledRenewal(cancelled.id)
                        RemoteOutcome("SUCCESSFUL", mapOf("renewal_id" to cancelled.id))
                    }
                }
            }

            "set_renewal_enabled" -> {
                // The status reported is the renewal's own, not the flag asked for.
                val existing = store.loadScheduledRenewals()
                val (updated, step) = RemoteSettings.planToggleRenewal(
                    params, existing, System.currentTimeMillis())
                when (step) {
                    is RemoteChange.Refused ->
                        RemoteOutcome("REJECTED",
                            step.current?.let { mapOf("current" to it) }, step.reason)
                    is RemoteChange.Apply -> {
                        val renewal = updated!!
                        store.saveScheduledRenewal(renewal)
                        runCatching { RenewalAlarm.reschedule(context) }
                        RemoteOutcome("SUCCESSFUL", mapOf(
                            "renewal_id" to renewal.id, "status" to renewal.status))
                    }
                }
            }

            // sync_offers: the offers, the switching rules and the fallback data
            // are pulled again.
            else -> {
                if (token == null) {
                    RemoteOutcome("FAILED", error = "The phone is signed out")
                } else {
                    // A failure to list offers is not caught here, so the caller reports FAILED.
                    val offers = OffersClient(BASE, token, context).list()
                    val rules = runCatching {
                        AutomaticOfferSwitchingClient(BASE, token, context).list()
                    }.getOrNull()
                    // The switching rules are applied only when they were fetched.
                    if (rules != null) runCatching { SwitchEngine.apply(context) }
                    runCatching { FallbackSyncWorker.pullAll(context) }
                    RemoteOutcome("SUCCESSFUL", buildMap<String, Any> {
                        put("offers", offers.size)
                        // switching_rules is left out when the rules could not be fetched.
                        rules?.let { put("switching_rules", it.size) }
                    })
                }
            }
        }
    }

    /**
     * Carries out a `quick_dial`: records it, launches it in the current mode,
     * waits for a verdict and, after a success, for the confirmation message.
     */
    private fun quickDial(context: Context, params: JSONObject): RemoteOutcome {
        val store = LocalStore(context)
        val plan = RemoteDial.plan(params, store.cachedOffers())
        // A refused plan is answered before any row is recorded.
        if (plan is RemoteDialPlan.Refused) {
            return RemoteOutcome("REJECTED", error = plan.reason)
        }
        val (offer, customer) = plan as RemoteDialPlan.Ready

        // This code ties together the row, rowId and the confirmation lookup below.
        val code = QuickDialRecorder.newCode()

        // The row exists before the launch starts.
        QuickDialRecorder.start(context, code, offer, customer)

        // The mode is read when the command runs, not when it arrived.
        if (store.loadSettings().advancedMode) {
            // A non-null answer is the reason the launch could not start.
            val unavailable =
                when (val launchPlan = SmartOfferLaunch.prepare(offer, customer)) {
                    is LaunchPlan.Blocked -> {
                        launchPlan.reason
                    }
                    is LaunchPlan.Ready -> {
                        UssdRunner.startAdvanced(
                            context,
                            launchPlan.ussdCode,
                            customer,
                            offer.dialingSim,
                            launchPlan.routeConfig,
                            code,
                        )
                    }
                }
            unavailable?.let {
                QuickDialRecorder.finish(context, code, "FAILED", it)
                return RemoteOutcome("FAILED", error = it)
            }
            // Waits for the row to leave PENDING, for at most DIAL_WAIT_MILLIS.
            val deadline = System.currentTimeMillis() + DIAL_WAIT_MILLIS
            while (System.currentTimeMillis() < deadline) {
                Thread.sleep(500L)
                if (store.cachedTransactionRow(QuickDialRecorder.rowId(code))
                        ?.optString("status") != "PENDING") break
            }
        } else {
            // Express runs here, blocking this worker thread until it answers.
            val outcome = runBlocking(Dispatchers.IO) {
                // Express blocks this worker thread, never the handler thread.
                UssdRunner.runExpress(context, offer.executableCode, customer, offer.dialingSim)
            }
            QuickDialRecorder.finish(context, code, ExpressUssd.stateOf(outcome),
                ExpressUssd.evidenceOf(outcome))
        }

        val lookup = { store.cachedTransactionRow(QuickDialRecorder.rowId(code)) }

        // A successful dial is given up to fifteen seconds for its confirmation
        // message to arrive; anything else is reported straight away.
        val now = System.currentTimeMillis()
        // For any status other than SUCCESSFUL the deadline is now, so the reply is read once and
        // the result returned at once.
        val deadline = now +
            if (lookup()?.optString("status") == "SUCCESSFUL") 15_000L else 0L
        while (true) {
            // An error reading the log counts as no reply yet.
            val reply = runCatching { store.responseLog().confirmation(code)?.body }.getOrNull()
            if (!reply.isNullOrBlank() || System.currentTimeMillis() >= deadline) {
                return RemoteDial.outcome(lookup(), code, reply)
            }
            Thread.sleep(1_000L)
        }
    }

    /** How long an advanced launch is waited on. */
    private const val DIAL_WAIT_MILLIS = 240_000L

    /**
     * Re-check the balance on one SIM and report what the carrier said.
     *
     * A reading that could not be taken is not reported as zero.
     */
    private fun refreshBalance(context: Context, params: JSONObject): RemoteOutcome {
        val store = LocalStore(context)
        // A request that names no SIM uses the USSD SIM; anything but 2 means SIM 1.
        val sim = params.optInt("sim", store.loadSettings().ussdSim).let {
            if (it == 2) 2 else 1
        }

        val line = SimLines.pick(SimLines.active(context), sim)
            ?: return RemoteOutcome("FAILED", error = "SIM $sim is not available on this phone")

        val result = runBlocking(Dispatchers.IO) {
            BalanceUssdExecutor(context).checkBalance(line)
        }

        if (result is AirtimeUssdResult.Failure) {
            return RemoteOutcome("FAILED", error = result.message)
        }
        result as AirtimeUssdResult.Success

        // An unreadable reply saves nothing and leaves out airtime_balance. The raw response is
        // still returned.
        val balance = parseAirtimeBalance(result.response)
        if (balance != null) {
            if (sim == 1) store.saveSim1Balance(balance) else store.saveSim2Balance(balance)
            store.saveLastBalance(balance)
        }

        return RemoteOutcome(
            "SUCCESSFUL",
            buildMap<String, Any> {
                put("sim", sim)
                put("ussd_response", result.response)
                balance?.let { put("airtime_balance", it) }
            },
        )
    }

    /**
     * Returns true only for a 2xx response. Any exception gives false, and the response is closed
     * by use.
     */
    private fun post(url: String, token: String, body: JSONObject): Boolean =
        runCatching {
            val request = Request.Builder()
                .url(url)
                .header("X-Device-Token", token)
                .post(body.toString().toRequestBody(json))
                .build()
            client.newCall(request).execute().use { it.isSuccessful }
        }.getOrDefault(false)

    private fun get(url: String, token: String): JSONObject? =
        runCatching {
            val request = Request.Builder().url(url).header("X-Device-Token", token).get().build()
            // An empty or non-JSON body throws, which gives null.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) JSONObject(response.body?.string().orEmpty()) else null
            }
        }.getOrNull()

    /** Commands carried out at once, without taking the working flag. */
    private val INSTANT_COMMANDS = setOf(
        "set_setting", "set_offer_active", "sync_offers",
        "list_renewals", "cancel_renewal", "save_renewal", "delete_renewal", "set_renewal_enabled",
        "snapshot",
    )
}
