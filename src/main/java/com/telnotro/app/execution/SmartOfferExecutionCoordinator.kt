package com.telnotro.app.execution

import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo

import com.telnotro.app.accessibility.SmartOfferAccessibilityNavigator
import com.telnotro.app.network.SmartOfferExecutionClient
import com.telnotro.app.transactions.TransactionEvents
import com.telnotro.app.utils.UssdDialMode
import com.telnotro.app.utils.UssdMenuPlan
import com.telnotro.app.utils.UssdPattern

import org.json.JSONObject

/**
 * Drives a smart-offer USSD session from the visible accessibility screens: answers each step
 * locally and reports the screens and the final state of the order to the backend.
 */
class SmartOfferExecutionCoordinator(
    private val client: SmartOfferExecutionClient,
    private val navigator: SmartOfferAccessibilityNavigator,
    private val clickAt: (Float, Float) -> Unit,
) {
    /**
     * Set together with session; a different order id on inspect() discards the session, so one
     * order never continues another order's step state.
     */
    private var sessionOrderId: String? = null
    private var session: UssdScreenSession? = null

    /** Receives a live status line for the current order. */
    var onProgress: (String) -> Unit = {}

    /** Connection retries already made for the current order; maintained by the host. */
    var connectionRetries = 0

    /** Host-supplied guard so a pending retry or route switch stands down once the order
     *  is already terminal. */
    var alreadyCompleted: () -> Boolean = { false }

    /** Outcome of the last finished or abandoned attempt. */
    var lastOutcome: UssdOutcome? = null
        private set

    /** Set when the host should dial the same route again. */
    var retryRequested = false
        private set

    /** Set when the host should switch to another route. */
    var routeRequested = false
        private set

    /** Host-supplied: are other routes left to try? */
    var routesLeft: () -> Boolean = { false }

    /**
     * Leaves lastOutcome, the retry/route signals and connectionRetries untouched. The next
     * inspect() rebuilds the session from the pattern.
     */
    fun reset() {
        session = null
        sessionOrderId = null
    }

    /** Clear the retry/route signals after the host consumed them; reset() leaves them set. */
    fun clearRetryRequest() {
        retryRequested = false
        routeRequested = false
    }

    /**
     * Finalize a live session from outside the accessibility-event path. Returns false when no
     * session is active.
     */
    fun finishWithTimeout(orderId: String): Boolean {
        // Goes through report(), so a timeout here can still end in a retry or a route switch
        // instead of a final state.
        val active = session ?: return false
        return report(orderId, active.onTimeout(), emptyList())
    }

    fun finishWithSessionEnded(orderId: String): Boolean {
        val active = session ?: return false
        return report(orderId, active.onSessionEnded(), emptyList())
    }

    /**
     * Inspect the already-extracted accessibility tree.
     *
     * Answers the next USSD step when the session asks for one; a terminal outcome is reported
     * and true is returned.
     */
    fun inspect(
        orderId: String,
        root: AccessibilityNodeInfo?,
        ussdTemplate: String?,
        recipientPhone: String?,
        mode: UssdDialMode = UssdDialMode.INTERACTIVE,
        routeConfig: JSONObject? = null,
    ): Boolean {
        if (sessionOrderId != orderId) {
            sessionOrderId = orderId
            session = null
        }

        // Every screen is reported, including screens where the session only waits.
        val texts = navigator.collectAllTexts(root).distinct()
        client.reportScreen(orderId, texts)

        // The pattern is resolved, the plan checked and the flow parsed only on the first screen
        // of an order. Later screens reuse the session.
        if (session == null) {
            val resolved = UssdPattern.resolve(ussdTemplate, recipientPhone)
                .getOrElse { error ->
                    return report(
                        orderId,
                        UssdOutcome.Failed(UssdFailureReason.INVALID_NUMBER, "", error.message ?: "Invalid pattern"),
                        texts,
                    )
                }
            val plan = UssdMenuPlan.fromJson(routeConfig)
            val verdict = plan.check(resolved)
            if (verdict != null) {
                // The pattern doesn't fit the menu plan: fail before any step is answered.
                return report(orderId, UssdOutcome.Failed(UssdFailureReason.UNEXPECTED_MENU, "", verdict), texts)
            }
            // A configured menu flow needs the customer number from the pattern.
            val flowSession = when (val parsed = UssdFlow.parse(routeConfig)) {
                is FlowParse.Ok -> {
                    // A phoneStepIndex outside the steps yields "", which fails below as a missing
                    // number.
                    val phone = resolved.steps.getOrNull(resolved.phoneStepIndex) ?: ""
                    if (phone.isBlank()) {
                        return report(orderId, UssdOutcome.Failed(
                            UssdFailureReason.INVALID_NUMBER, "",
                            "This offer needs a customer number but the pattern has no PH",
                        ), texts)
                    }
                    UssdFlowSession(phone, parsed.steps)
                }
                is FlowParse.Bad -> {
                    return report(orderId, UssdOutcome.Failed(
                        UssdFailureReason.UNEXPECTED_MENU, "",
                        "Invalid menu flow: ${parsed.reason}",
                    ), texts)
                }
                FlowParse.None -> null
            }
            // The pattern-driven session is used only when the route config has no menu flow.
            session = flowSession ?: UssdPatternSession(resolved, mode, plan)
        }
        val s = requireNotNull(session)

        // Drop short digit-free lines and the dialog's button labels from the screen text.
        val screenText = texts.filter { it.length > 2 || it.any(Char::isDigit) }
            .filterNot {
                it.equals("send", true) || it.equals("cancel", true) ||
                    it.equals("ok", true) || it.equals("dismiss", true)
            }.joinToString("\n")
        Log.d("USSD_COORD", "screen='${screenText}' step=${s.stepIndex}")
        when (val action = s.onScreen(screenText)) {
            is UssdAction.Wait -> {
                // Only report a blank screen so a slow response stays visible.
                if (screenText.isBlank()) {
                    onProgress("Waiting: the USSD window shows no text yet")
                }
                // False tells the host the attempt is still running and more screens should be fed
                // in.
                return false
            }
            is UssdAction.Done -> return report(orderId, action.outcome, texts)
            is UssdAction.Send -> {
                onProgress("Step ${action.stepIndex + 1}: answering '${action.value}' to: " +
                    screenText.replace('\n', ' ').take(80))
                // A failed entry falls through to report() as UNEXPECTED_MENU, which may still
                // switch routes.
                if (!submit(root, action.value)) {
                    return report(orderId, UssdOutcome.Failed(
                        UssdFailureReason.UNEXPECTED_MENU,
                        screenText,
                        "Could not enter response for step ${action.stepIndex + 1}",
                    ), texts)
                }
                client.reportState(orderId, "EXECUTING", visibleTexts = texts, matchedOption = action.value)
                return false
            }
        }
    }

    /**
     * Accessibility entry is tried first. If the field, the text entry or the send click fails,
     * the value is tapped in through RootUssdExecutor instead.
     */
    private fun submit(root: AccessibilityNodeInfo?, value: String): Boolean {
        val input = navigator.findInputField(root)
        if (
            input != null &&
            navigator.inputText(input, value) &&
            navigator.findSendButton(root)?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true
        ) {
            return true
        }

        val bounds = navigator.getNodeBounds(input)
        // Without input bounds the fixed point (540, 1100) is used.
        val x = bounds?.centerX() ?: 540
        val y = bounds?.centerY() ?: 1100
        return RootUssdExecutor.executeStep(value, x, y)
    }

    /**
     * Always returns true: this attempt is over. The host reads retryRequested, routeRequested and
     * lastOutcome to decide what follows.
     */
    private fun report(orderId: String, rawOutcome: UssdOutcome, texts: List<String>): Boolean {
        var outcome = rawOutcome
        // Connection problems, timeouts and, on the first steps, invalid choices may be
        // retried; once the retries are used up the failure is reported as given up.
        // A missing session counts as step 0, so failures before any step count as early.
        val early = (session?.stepIndex ?: 0) <= 1
        if (ConnectionRetry.isConnectionProblem(rawOutcome) || ConnectionRetry.isTimeout(rawOutcome) ||
            (early && ConnectionRetry.isInvalidChoice(rawOutcome)))
        {
            if (ConnectionRetry.shouldRetry(rawOutcome, connectionRetries, early)
                && !alreadyCompleted()) {
                this.lastOutcome = rawOutcome
                this.retryRequested = true
                // connectionRetries is not incremented here. The host counts retries.
                reset()
                return true
            }
            // Given up only once the count reaches the limit for this kind of failure, e.g. 3
            // retries made against a limit of 3.
            if (connectionRetries >= ConnectionRetry.maxFor(rawOutcome))
                outcome = ConnectionRetry.gaveUp(rawOutcome as UssdOutcome.Failed, connectionRetries)
        }
        // A failure that warrants another route hands over to the host while routes remain.
        if (outcome is UssdOutcome.Failed
            && RouteSwitch.shouldSwitch(outcome)
            && routesLeft() && !alreadyCompleted()) {
            this.lastOutcome = outcome
            this.routeRequested = true
            reset()
            return true
        }
        lastOutcome = outcome
        val evidence = when (val finished = outcome) {
            is UssdOutcome.Success -> finished.response
            is UssdOutcome.Failed -> "${finished.reason}: ${finished.detail} | USSD: ${finished.response}"
            is UssdOutcome.Unverified -> "UNVERIFIED: ${finished.detail} | USSD: ${finished.response}"
        }
        // Unverified outcomes are reported as PENDING, and a cancelled session as CANCELLED rather
        // than FAILED.
        val status = when (val finished = outcome) {
            is UssdOutcome.Success -> "SUCCESSFUL"
            is UssdOutcome.Failed -> if (finished.reason == UssdFailureReason.SESSION_CANCELLED) {
                "CANCELLED"
            } else {
                "FAILED"
            }
            is UssdOutcome.Unverified -> "PENDING"
        }
        Log.d("USSD_COORD", "finish state=$status evidence=$evidence")
        onProgress("$status: $evidence".take(200))
        if (status == "SUCCESSFUL") {
            // The success report runs off the calling thread; the other reports stay synchronous.
            val texts = ArrayList(texts)
            Thread { runCatching { client.reportState(orderId, status, evidence, texts) } }.start()
        } else {
            client.reportState(orderId, status, evidence, visibleTexts = texts)
        }
        TransactionEvents.notifyChanged()
        // Clearing sessionOrderId means a later screen for the same order starts a fresh session.
        reset()
        return true
    }
}
