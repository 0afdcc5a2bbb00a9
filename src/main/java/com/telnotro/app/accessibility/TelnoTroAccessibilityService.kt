/*
 * Runs one dial attempt at a time. startOrder dials the order's code, and each accessibility event
 * schedules onScreen, which passes the carrier window through inspect to the coordinator. armTimer
 * restarts the wait whenever the screen text changes. When the coordinator reports an attempt
 * over, attemptOver closes the dialog, logs the reply, and then relaunches for a connection retry,
 * relaunches for the next route, or calls finish to record and report the result. current,
 * sawDialog, lastScreen, timer and endTimer are shared by these steps. The companion holds the
 * connected instance so outside callers reach it.
 */
package com.telnotro.app.accessibility

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Path
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.content.ContextCompat
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.LocalStore
import com.telnotro.app.data.ResponseTexts
import com.telnotro.app.execution.AdvancedLocalChain
import com.telnotro.app.execution.AutoRetry
import com.telnotro.app.execution.ConnectionRetry
import com.telnotro.app.execution.DeviceExecutionCoordinator
import com.telnotro.app.execution.OfferRules
import com.telnotro.app.execution.RouteSwitch
import com.telnotro.app.execution.ScreenRead
import com.telnotro.app.execution.ScreenReply
import com.telnotro.app.execution.SmartOfferExecutionCoordinator
import com.telnotro.app.execution.UssdCleanup
import com.telnotro.app.execution.UssdExecutionGuard
import com.telnotro.app.execution.UssdFailureReason
import com.telnotro.app.execution.UssdOutcome
import com.telnotro.app.execution.UssdPopup
import com.telnotro.app.execution.UssdRunner
import com.telnotro.app.network.SmartOfferExecutionClient
import com.telnotro.app.offline.ScheduledRenewalRunner
import com.telnotro.app.transactions.ResultReporter
import com.telnotro.app.transactions.TransactionEvents
import com.telnotro.app.utils.ExpressUssd
import com.telnotro.app.utils.UssdPattern
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The app's accessibility service. Runs Advanced orders: dials the order's code on its SIM, feeds
 * every change of the carrier's USSD dialog to [SmartOfferExecutionCoordinator], and on the end of
 * an attempt launches a connection retry, the next route, or records the final result. It also
 * reads a dialed code's reply off the screen for Express and clears leftover carrier dialogs.
 *
 * A carrier dialog is a window of one of [CARRIER_PACKAGES]. All order work runs on one
 * background thread, so screens, timeouts and relaunches never overlap.
 */
class TelnoTroAccessibilityService : AccessibilityService() {

    private val navigator = SmartOfferAccessibilityNavigator()
    /**
     * Rebuilt by startOrder for every attempt. inspect, armTimer and attemptOver all read it, so
     * none of them may run before the first startOrder.
     */
    private lateinit var coordinator: SmartOfferExecutionCoordinator

    /** The order whose attempt is running; null when the service is idle. */
    @Volatile private var current: JSONObject? = null
    /**
     * Becomes true once a carrier window was seen in this attempt. Only after that does a
     * non-carrier window count as the dialog vanishing.
     */
    private var sawDialog = false
    /**
     * Joined texts of the last carrier screen inspected. It is compared against the new screen to
     * decide whether the wait restarts.
     */
    private var lastScreen = ""
    private var timer: Job? = null
    /**
     * True while the running timer is the short session-gone grace rather than the offer timeout.
     * A carrier screen seen meanwhile replaces it with the full timeout.
     */
    private var endTimer = false

    /** Takes the backend's dial orders for this phone while the service is connected. */
    private var devicePoller: DeviceExecutionCoordinator? = null

    public override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        // busy keeps the poller from handing over an order while one is running, starting, or
        // waiting on a relaunch. A rejected order's reason becomes the last error.
        devicePoller = DeviceExecutionCoordinator(this, BuildConfig.TELNOTRO_BASE_URL, busy = { !isIdle() }) { order ->
            startOrderFromApp(this, order)?.let { setLastError(it) }
        }.apply { start() }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        clear()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        clear()
        super.onDestroy()
    }

    override fun onInterrupt() = Unit

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Events that arrive while idle are dropped. Otherwise the work moves to the scope's
        // single thread, so screens are handled in order.
        if (current != null) scope.launch { onScreen() }
    }

    /** Runs one attempt of [order]: checks the pattern, dials on the order's SIM, and waits for screens. */
    fun startOrder(order: JSONObject) {
        try {
            val store = LocalStore(applicationContext)
            val code = order.optString("transaction_code")
            val routeConfig = order.optJSONObject("route_config")
            // The old timer is cancelled before current changes, so a late timeout cannot close
            // the new attempt.
            timer?.cancel()
            current = order
            sawDialog = false
            lastScreen = ""
            coordinator = SmartOfferExecutionCoordinator(
                SmartOfferExecutionClient(BuildConfig.TELNOTRO_BASE_URL, null, store.deviceToken()),
                navigator,
                ::tap,
            ).apply {
                onProgress = { progress = it }
                connectionRetries = order.optInt("conn_retry")
                alreadyCompleted = { ConnectionRetry.alreadyCompleted(store, code) }
                routesLeft = { RouteSwitch.hasNext(routeConfig) }
            }
            Log.d(TAG, "Order ${order.optString("run_id").ifBlank { order.optString("order_id") }}")
            // The first look, before any window, checks the pattern and the menu plan: a bad one
            // ends the attempt without dialing.
            if (inspect(order, null)) return
            // getOrThrow makes a pattern that fails to resolve throw out of startOrder. The
            // finally block still clears starting.
            val dialString = UssdPattern.resolve(order.optString("ussd_code"), order.optString("customer_phone"))
                .getOrThrow().initialDialString
            val settings = store.loadSettings()
            // dialing_sim from the order is combined with the saved SIM settings to pick the
            // subscription id used by the call intent.
            val sub = UssdRunner.subscriptionFor(
                applicationContext, order.optInt("dialing_sim"), settings.ussdSim, settings.ussdBoth,
            )
            if (!dial(dialString, sub)) {
                attemptOver(order, UssdOutcome.Failed(UssdFailureReason.CARRIER_ERROR, "", "Could not dial $dialString"))
                return
            }
            armTimer(order, false)
        } finally {
            // startOrderFromApp raised starting. Clearing it here on every exit, thrown or not,
            // leaves rawIdle resting on current alone.
            starting = false
        }
    }

    /** Feeds the active carrier dialog to the running order; a vanished dialog ends the session. */
    private fun onScreen() {
        val order = current ?: return
        try {
            val root = rootInActiveWindow
            // A null root or any other app's window counts as the dialog being absent. Before the
            // first carrier screen such windows are ignored, and the initial timeout keeps
            // running.
            if (!isCarrierWindow(root)) {
                // Give the carrier a moment to put up its next screen before calling it ended.
                if (sawDialog && root != null) armTimer(order, true)
                return
            }
            sawDialog = true
            inspect(order, root)
        } catch (e: Exception) {
            // The error is recorded, not rethrown, so the attempt stays open and still ends by its
            // timer.
            setLastError(e.message)
        }
    }

    /** One coordinator look at [root]; true when the attempt is over. */
    private fun inspect(order: JSONObject, root: AccessibilityNodeInfo?): Boolean {
        val over = coordinator.inspect(
            order.optString("order_id"), root, order.optString("ussd_code"),
            order.optString("customer_phone"), routeConfig = order.optJSONObject("route_config"),
        )
        if (over) {
            // Without a stored outcome, attemptOver is skipped and current stays set until a timer
            // or the next attempt replaces it.
            attemptOver(order, coordinator.lastOutcome ?: return true)
        } else if (root != null) {
            // The wait restarts only when the screen changed, so a stuck screen still times out.
            val screen = navigator.collectAllTexts(root).joinToString("\n")
            // Example: the same menu shown twice keeps the running timer, so it still fires one
            // offer timeout after that menu first appeared. A changed menu restarts the count. A
            // grace timer, or no live timer, is also replaced by the full timeout.
            if (screen != lastScreen || endTimer || timer?.isActive != true) armTimer(order, false)
            lastScreen = screen
        }
        return over
    }

    /** After the offer's timeout (or, for [ended], a short grace) the attempt is closed by the coordinator. */
    private fun armTimer(order: JSONObject, ended: Boolean) {
        timer?.cancel()
        endTimer = ended
        // The offer's settings, looked up by offer_id and ussd_code, give the wait through
        // OfferRules.initialTimeoutMs, which is also given 45 000 ms. A vanished dialog gets
        // SESSION_GONE_MS instead.
        val ms = if (ended) SESSION_GONE_MS else OfferRules.initialTimeoutMs(
            OfferRules.settingsFor(
                LocalStore(applicationContext), order.optString("offer_id"), order.optString("ussd_code"),
            ),
            45_000L,
        )
        timer = scope.launch {
            delay(ms)
            // This is a reference check. A timer that outlived its attempt, because a new order
            // started or attemptOver cleared current, does nothing.
            if (current !== order) return@launch
            val id = order.optString("order_id")
            // A vanished dialog is closed as session-ended, anything else as a timeout. Either
            // call may report the attempt not over, which leaves current set.
            val over = if (ended) coordinator.finishWithSessionEnded(id) else coordinator.finishWithTimeout(id)
            if (over) attemptOver(order, coordinator.lastOutcome ?: return@launch)
        }
    }

    /** The attempt ended: retry the connection, switch route, or finish the order. */
    private fun attemptOver(order: JSONObject, outcome: UssdOutcome) {
        timer?.cancel()
        val store = LocalStore(applicationContext)
        val code = order.optString("transaction_code")
        try {
            // The carrier dialog is closed first so it does not linger into the retry, the next
            // route or the next order. dismiss leaves call screens and other apps alone.
            dismiss(rootInActiveWindow)
            UssdCleanup.noteSessionEnd()
            if (code.isNotBlank()) {
                val text = ResponseTexts.of(outcome)
                if (text.isNotBlank()) store.responseLog().addRun(code, System.currentTimeMillis(), text, outcome)
            }
            // A connection retry wins over a route switch. next is computed only when a route was
            // requested, and used only when no retry was.
            val next = if (coordinator.routeRequested) RouteSwitch.next(order) else null
            when {
                coordinator.retryRequested -> {
                    val n = order.optInt("conn_retry") + 1
                    // The pause before retrying is the larger of the configured delay and the
                    // outcome's settle time. For example, 5 000 and 2 000 ms give 5 000 ms.
                    val settleMs = maxOf(ConnectionRetry.configuredDelayMs(store), ConnectionRetry.settleMillis(outcome))
                    progress = "Retry $n: ${ExpressUssd.evidenceOf(outcome)}".take(200)
                    // pending keeps isIdle false between clearing current below and the relaunch,
                    // so the poller cannot start another order in that gap.
                    AdvancedLocalChain.pending = true
                    scope.launch { LaunchConnectionRetry(order, n, this@TelnoTroAccessibilityService, settleMs).execute() }
                }
                next != null -> {
                    progress = "Route ${next.optInt("route_n")}: ${ExpressUssd.evidenceOf(outcome)}".take(200)
                    AdvancedLocalChain.pending = true
                    scope.launch { LaunchNextRoute(order, next, this@TelnoTroAccessibilityService).execute() }
                }
                else -> finish(order, outcome)
            }
        } catch (e: Exception) {
            setLastError(e.message)
        } finally {
            // current is cleared on every path. The launched relaunch runs later on the same
            // thread, after this method returns.
            current = null
        }
    }

    /** Records a final result and hands it on: the local chain, the schedule, auto-retry. */
    private fun finish(order: JSONObject, outcome: UssdOutcome) {
        val context = applicationContext
        val store = LocalStore(context)
        val state = ExpressUssd.stateOf(outcome)
        val evidence = ExpressUssd.evidenceOf(outcome)
        val code = order.optString("transaction_code")
        val offerId = order.optString("offer_id")
        val recipient = order.optString("customer_phone")
        progress = "$state: $evidence".take(200)
        // A scheduled run is recorded by its schedule.
        val scheduleId = order.optString("schedule_id")
        // A scheduled run returns here. It skips the chain, the stored result, the report and
        // auto-retry.
        if (scheduleId.isNotBlank()) {
            ScheduledRenewalRunner.finishAdvanced(context, scheduleId, state, evidence)
            return
        }
        if (code.isBlank()) return
        val step = AdvancedLocalChain.onRunFinished(context, order, state, evidence)
        val chained = step.next
        // The chain goes on with the next offer under the same transaction code.
        if (chained != null && AdvancedLocalChain.start(context, order, chained.offer, store.cachedOffers()) == null) return
        // This point is reached only when no chained offer took over. A success after more than
        // one attempt stores the last attempt's name, price and offer id with the result. A single
        // attempt or a failure stores none.
        val fallback = if (state == "SUCCESSFUL" && step.attempts.size > 1) step.attempts.last() else null
        store.recordUssdResult(
            code, state, evidence, fallback?.name?.takeIf { it.isNotBlank() }, fallback?.price, fallback?.offerId,
        )
        TransactionEvents.notifyChanged()
        // Reporting runs on IO, off the service thread. runCatching drops a reporting failure, so
        // the result already stored stands.
        scope.launch(Dispatchers.IO) {
            runCatching {
                ResultReporter.reportByCode(context, code, state, evidence, step.attempts, offerId.ifBlank { null })
            }
        }
        if (offerId.isNotBlank() && AutoRetry.advancedRetryAllowed(order.optString("order_id"), evidence)) {
            val done = order.optInt("retry_done")
            if (ConnectionRetry.isUnresolved(outcome)) {
                AutoRetry.afterUnresolved(context, store, offerId, code, recipient, done)
            } else {
                AutoRetry.afterFailure(context, store, offerId, code, recipient, state, evidence, done)
            }
        }
    }

    /** Dials [code] on [subscriptionId] as the phone's call intent; false when it could not start. */
    private fun dial(code: String, subscriptionId: Int): Boolean = runCatching {
        // ACTION_CALL with a tel URI dials the code directly. FLAG_ACTIVITY_NEW_TASK is needed to
        // start an activity from a service. Both extras carry the same subscription id under two
        // keys.
        startActivity(Intent(Intent.ACTION_CALL, Uri.fromParts("tel", code, null)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", subscriptionId)
            putExtra("subscription", subscriptionId)
        })
    }.onFailure { setLastError(it.message) }.isSuccess

    /** Presses the first dismiss label of a carrier dialog (never a call screen); true when pressed. */
    private fun dismiss(root: AccessibilityNodeInfo?): Boolean {
        if (!isCarrierWindow(root)) return false
        if (UssdCleanup.looksLikeCall(navigator.collectAllTexts(root).joinToString("\n"))) return false
        for (label in UssdPopup.labels()) {
            val button = navigator.find(root) { UssdPopup.isButtonLabel(it.text?.toString(), label) } ?: continue
            if (button.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return true
            // If the click action is refused, the button is tapped at its centre. Without usable
            // bounds the dismiss fails rather than trying the next label.
            val bounds = navigator.getNodeBounds(button) ?: return false
            tap(bounds.exactCenterX(), bounds.exactCenterY())
            return true
        }
        return false
    }

    /** A short tap at ([x], [y]) through dispatchGesture. */
    private fun tap(x: Float, y: Float) {
        val path = Path().apply { moveTo(x, y) }
        // A single-point stroke of 50 ms starting at once acts as a tap. No callback is given, so
        // whether it landed is not observed.
        dispatchGesture(
            GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path, 0, 50)).build(),
            null, null,
        )
    }

    private fun clear() {
        devicePoller?.stop()
        devicePoller = null
        if (instance === this) instance = null
        timer?.cancel()
        current = null
        starting = false
    }

    companion object {
        private const val TAG = "USSD_SERVICE"

        /** Packages whose windows are the carrier's USSD dialog. */
        val CARRIER_PACKAGES = setOf("com.android.phone", "com.samsung.android.app.telephonyui", "com.android.stk")

        /** How long a vanished dialog may stay away before the session counts as ended. */
        private const val SESSION_GONE_MS = 3_000L

        /** Screen polls of 300 ms while reading a reply: about 20 s. */
        private const val READ_POLLS = 66

        /**
         * The scope lives in the companion, so one daemon thread serialises all order work across
         * service instances. SupervisorJob keeps one failed job from cancelling the others.
         */
        private val scope = CoroutineScope(
            SupervisorJob() + Executors.newSingleThreadExecutor { Thread(it, "ussd-service").apply { isDaemon = true } }
                .asCoroutineDispatcher(),
        )

        @Volatile private var instance: TelnoTroAccessibilityService? = null
        /**
         * Raised by startOrderFromApp before the launch and cleared by startOrder. It covers the
         * gap in which current is still null.
         */
        @Volatile private var starting = false
        @Volatile private var lastError: String? = null

        /** Live "STATE: evidence" line of the running order. */
        @Volatile var progress: String = ""

        /** No order running or about to start, and no relaunch pending. */
        fun isIdle(): Boolean = rawIdle() && !AdvancedLocalChain.pending

        /** No order running or about to start; a pending relaunch is not looked at. */
        fun rawIdle(): Boolean = instance?.current == null && !starting

        fun setLastError(message: String?) {
            lastError = message
            Log.e(TAG, "Last error: $message")
        }

        fun hasInstance(): Boolean = instance != null

        /** Whether the service is listed in the system's enabled accessibility services. */
        fun isEnabledInSettings(context: Context): Boolean {
            val me = ComponentName(context, TelnoTroAccessibilityService::class.java)
            val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                ?: return false
            // The setting is a colon-separated list of flattened component names. Each one is
            // parsed and compared to this service's name.
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == me }
        }

        private fun isCarrierWindow(root: AccessibilityNodeInfo?): Boolean =
            root?.packageName?.toString() in CARRIER_PACKAGES

        /**
         * Blocking. Dismisses a leftover carrier dialog, pressing Back on every even attempt;
         * stops as soon as cleanup may not cancel the window (a call screen, a hold, a busy service).
         */
        fun cancelStray(attempts: Int = 1) {
            val svc = instance ?: return
            for (attempt in 1..attempts) {
                val root = svc.rootInActiveWindow ?: return
                val text = svc.navigator.collectAllTexts(root).joinToString("\n")
                // The screen is reread on every pass and UssdCleanup is asked again, so a dialog
                // that turned into a call or a busy state ends the loop.
                if (!UssdCleanup.shouldCancel(isCarrierWindow(root), text, rawIdle(), AdvancedLocalChain.pending)) return
                if (UssdPopup.useBack(attempt)) {
                    svc.performGlobalAction(GLOBAL_ACTION_BACK)
                } else if (!svc.dismiss(root)) {
                    svc.performGlobalAction(GLOBAL_ACTION_BACK)
                }
                // Blocks the caller for 300 ms so the dialog can close before the next check.
                Thread.sleep(300)
            }
        }

        /**
         * Dials [code] on [subscriptionId] and reads the carrier dialog: the reply text, [ScreenRead.Sent]
         * when the dialog showed but no reply came, or [ScreenRead.NotSent] when nothing showed
         * (or no service is connected).
         */
        suspend fun readReply(context: Context, code: String, subscriptionId: Int): ScreenRead {
            val svc = instance ?: return ScreenRead.NotSent
            val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
            if (permission != PackageManager.PERMISSION_GRANTED) return ScreenRead.NotSent
            if (!svc.dial(code, subscriptionId)) return ScreenRead.NotSent
            val buttons = UssdPopup.labels() + "send"
            var echo = false
            repeat(READ_POLLS) {
                delay(300)
                val root = svc.rootInActiveWindow
                if (isCarrierWindow(root)) {
                    // Records that a carrier dialog appeared at least once. This separates Sent
                    // from NotSent when no reply is found.
                    echo = true
                    val texts = svc.navigator.collectAllTexts(root)
                        .filterNot { t -> ScreenReply.clean(t) == code || buttons.any { UssdPopup.isButtonLabel(t, it) } }
                    val reply = ScreenReply.pick(texts)
                    if (reply != null) {
                        svc.dismiss(root)
                        return ScreenRead.Reply(reply)
                    }
                }
            }
            // Example: 66 polls of 300 ms span about 20 s. A dialog that shows only the code and
            // its buttons for that whole time returns Sent.
            return if (echo) ScreenRead.Sent else ScreenRead.NotSent
        }

        /**
         * Starts [order] in the service. Null when accepted; otherwise the reason it was not.
         */
        @Synchronized
        fun startOrderFromApp(context: Context, order: JSONObject): String? {
            val svc = instance ?: return "The accessibility service is not running. Turn it on in Accessibility settings."
            val prefs = context.getSharedPreferences("ussd_execution_guard", Context.MODE_PRIVATE)
            // The guard is backed by its own preferences file and refuses an order_id it already
            // began, so the same order is not dialed twice.
            if (!UssdExecutionGuard(PrefsExecutionStore(prefs)).tryBegin(order.optString("order_id"))) {
                return "This order was already started."
            }
            starting = true
            // @Synchronized makes the guard check and the starting flag one step for concurrent
            // callers. The start itself runs later on the scope thread.
            scope.launch { StartOrderFromAppTask(svc, order).execute() }
            return null
        }

        /** Starts an activity from the service; false without a connected service. */
        fun launch(intent: Intent): Boolean {
            val svc = instance ?: return false
            return runCatching { svc.startActivity(intent) }.isSuccess
        }
    }
}
