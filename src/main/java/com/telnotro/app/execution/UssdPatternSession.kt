package com.telnotro.app.execution

import com.telnotro.app.utils.MenuMatch
import com.telnotro.app.utils.ResolvedUssd
import com.telnotro.app.utils.UssdDialMode
import com.telnotro.app.utils.UssdMenuPlan

/**
 * USSD menu navigation: sends the preset steps in order, then picks the
 * planned final options by label.
 *
 * Each screen is checked before it is answered: failure wording ends the
 * session, and a screen that does not offer what the current step expects
 * (its menu label, its option number or a matching input prompt) fails the
 * session instead of being answered blindly.
 */
class UssdPatternSession(
    private val ussd: ResolvedUssd,
    private val mode: UssdDialMode,
    /** Menu labels to pick for the steps and after them, in order. */
    private val plan: UssdMenuPlan = UssdMenuPlan.NONE,
) : UssdScreenSession {

    /**
     * Counts the steps sent so far, so it is also the index of the next one. Each Send carries the
     * index before the increment, and the value never goes past totalSteps.
     */
    override var stepIndex: Int = 0
        private set

    /** The last screen answered. The carrier may keep it on screen while it
     * processes our send, so the same screen is never answered twice. */
    private var lastAnswered: String? = null

    /**
     * Preset steps come first, then the final label picks. For example, 3 steps and 2 labels give
     * 5, and indices 3 and 4 pick labels.
     */
    private val totalSteps = ussd.steps.size + plan.finalLabels.size
    private var lastResponse: String = ""
    var finished: UssdOutcome? = null
        private set

    /** A numbered menu line; group 1 is the option number. */
    private val optionLine = Regex("(?m)^\\s*(\\d+)\\s*[.):\\-]\\s*\\S")

    /** Failure wording, checked in order; the first match decides the reason. */
    private val failures: List<Pair<UssdFailureReason, Regex>> = listOf(
        UssdFailureReason.ALREADY_RECOMMENDED to ExpressChain.recommended,
        UssdFailureReason.INSUFFICIENT_AIRTIME to Regex(
            "insufficient|not enough (airtime|balance|funds)|low (airtime )?balance",
            RegexOption.IGNORE_CASE,
        ),
        UssdFailureReason.INVALID_NUMBER to Regex(
            "invalid (mobile |phone |msisdn )?(number|no)|incorrect (number|msisdn)|wrong number|not a valid",
            RegexOption.IGNORE_CASE,
        ),
        UssdFailureReason.NETWORK_UNAVAILABLE to Regex(
            "connection problem|network (is )?(unavailable|error)|service (is )?(temporarily )?unavailable|no service|try again later",
            RegexOption.IGNORE_CASE,
        ),
        UssdFailureReason.SESSION_CANCELLED to Regex(
            "session (cancelled|canceled|terminated|expired)|request cancelled|ussd cancelled",
            RegexOption.IGNORE_CASE,
        ),
        UssdFailureReason.CARRIER_ERROR to Regex(
            "invalid mmi|unknown application|invalid (ussd|choice|option|input)|request failed|failed|unable to",
            RegexOption.IGNORE_CASE,
        ),
    )

    private val success = Regex(
        "successfully|you have (bought|purchased|received|been (given|credited))|purchase (is )?successful|transaction successful|has been activated",
        RegexOption.IGNORE_CASE,
    )

    private val pending = Regex(
        "being processed|request (has been )?(received|accepted)|will receive an sms|you will receive",
        RegexOption.IGNORE_CASE,
    )

    private val loading =
        Regex("^\\s*(ussd code running|running|loading|please wait|processing)[. …]*$", RegexOption.IGNORE_CASE)

    private val numberPrompt = Regex(
        "number|phone|mobile|msisdn|recipient|beneficiary|receiver|\\bno\\b|\\bnum\\b|safaricom|\\benter\\b|\\btype\\b|\\binput\\b|key in",
        RegexOption.IGNORE_CASE,
    )

    private val secretPrompt = Regex("\\bpin\\b|password|passcode", RegexOption.IGNORE_CASE)

    /** A numbered menu line that only navigates (Back, Home, Exit, ...). */
    private val navigationLine =
        Regex("(?mi)^\\s*(\\d+)\\s*[.):\\-]\\s*(back|home|exit|cancel|main( menu)?|next|more|end|rudi|toka)\\b")

    private fun navigationOptions(text: String): Set<String> =
        navigationLine.findAll(text).map { it.groupValues[1] }.toSet()

    private fun finish(outcome: UssdOutcome): UssdAction {
        finished = outcome
        return UssdAction.Done(outcome)
    }

    override fun onScreen(raw: String): UssdAction {
        // Once a verdict exists, every later screen repeats it without being checked again.
        finished?.let { return UssdAction.Done(it) }
        val text = raw.trim()
        // The loading pattern must match the whole text. "Processing..." waits, but "Processing
        // your request" goes on to be checked.
        if (text.isEmpty() || loading.matches(text)) return UssdAction.Wait
        // The carrier may keep the same screen up while our last send is being
        // processed. Never treat it as a fresh screen and answer it twice.
        if (text == lastAnswered) return UssdAction.Wait
        // Kept before any verdict so that timeout and session-end outcomes report the newest
        // screen.
        lastResponse = text

        // Failure wording is checked before any step is answered, so a failure screen that also
        // lists options ends the session. Order decides the reason: "invalid number" reports
        // INVALID_NUMBER before the generic "failed" and "invalid" wording of CARRIER_ERROR.
        failures.firstOrNull { (_, pattern) ->
            pattern.containsMatchIn(text)
        }?.let { (reason, _) ->
            return finish(UssdOutcome.Failed(reason, text, "Carrier replied with a failure message"))
        }

        // DIRECT mode never sends steps; every screen goes straight to the final verdict.
        val interactive = mode != UssdDialMode.DIRECT
        if (interactive && stepIndex < totalSteps) {
            // Final planned menu picks by label once the preset steps are consumed.
            if (stepIndex >= ussd.steps.size) {
                // Label index counts from the end of the preset steps. With 3 steps, stepIndex 4
                // reads finalLabels[1].
                val label = plan.finalLabels[stepIndex - ussd.steps.size]
                return when (val match = plan.match(label, UssdMenuPlan.parseOptions(text))) {
                    is MenuMatch.Found -> {
                        // Recorded before sending so that a redisplay of this screen waits instead
                        // of picking again.
                        lastAnswered = text
                        UssdAction.Send(match.option.number, stepIndex++)
                    }
                    is MenuMatch.NotShown -> finish(
                        UssdOutcome.Failed(
                            UssdFailureReason.UNEXPECTED_MENU,
                            text,
                            "'$label' is not shown in the menu; nothing was selected",
                        ),
                    )
                    is MenuMatch.Ambiguous -> finish(
                        UssdOutcome.Failed(
                            UssdFailureReason.UNEXPECTED_MENU,
                            text,
                            "More than one menu line matches '$label'; nothing was selected",
                        ),
                    )
                }
            }

            val step = ussd.steps[stepIndex]
            // A planned label overrides the step's own number. The option is found by its text, so
            // a renumbered menu still gets the right choice.
            plan.labelForStep(stepIndex, step)?.let { label ->
                // The step has a planned label: locate the menu line by its
                // label instead of sending the step's number.
                return when (val match = plan.match(label, UssdMenuPlan.parseOptions(text))) {
                    is MenuMatch.Found -> {
                        lastAnswered = text
                        UssdAction.Send(match.option.number, stepIndex++)
                    }
                    is MenuMatch.NotShown -> finish(
                        UssdOutcome.Failed(
                            UssdFailureReason.UNEXPECTED_MENU,
                            text,
                            "Step ${stepIndex + 1} expects the '$label' menu but the screen does not show it",
                        ),
                    )
                    is MenuMatch.Ambiguous -> finish(
                        UssdOutcome.Failed(
                            UssdFailureReason.UNEXPECTED_MENU,
                            text,
                            "More than one menu line matches '$label'",
                        ),
                    )
                }
            }

            // Option numbers are compared as text, so a step "01" does not match an option "1".
            val offered = optionLine.findAll(text).map { it.groupValues[1] }.toSet()
            // A step is treated as a phone number when it sits at the phone step index or is all
            // digits with at least 9 of them, such as "0712345678".
            val looksLikePhone = stepIndex == ussd.phoneStepIndex || (step.all { it.isDigit() } && step.length >= 9)
            // Options other than navigation lines (Back/Home/Exit, ...).
            val realOptions = offered - navigationOptions(text)
            // Navigation-only options (Back, Home) do not count as a menu for a phone step. Any
            // other numbered option requires the step itself to be one of them.
            val accepted = if (!looksLikePhone || realOptions.isNotEmpty()) {
                if (offered.isNotEmpty()) {
                    // A numbered menu must offer the step as one of its options.
                    step in offered
                } else if (!(step.all { it.isDigit() } && step.length >= 9)) {
                    // A screen without numbered options is accepted for a non-phone step only when
                    // it reads like a prompt.
                    Regex("enter|reply|select|choose|confirm|pin|amount|1\\b", RegexOption.IGNORE_CASE)
                        .containsMatchIn(text)
                } else {
                    numberPrompt.containsMatchIn(text) && !secretPrompt.containsMatchIn(text)
                }
            } else {
                // A phone-number step on a screen without real options is the
                // number prompt, unless it asks for a PIN.
                !secretPrompt.containsMatchIn(text)
            }

            // Fails rather than sending, so an unexpected screen is never answered.
            if (!accepted) {
                return finish(UssdOutcome.Failed(
                    UssdFailureReason.UNEXPECTED_MENU,
                    text,
                    "Step ${stepIndex + 1} expects '${if (offered.isEmpty()) "input" else step}' but the screen does not offer it",
                ))
            }

            lastAnswered = text
            return UssdAction.Send(step, stepIndex++)
        }

        // Direct mode, or interactive flow already finished, but the dialog is still up.
        val awaitingFinal = mode == UssdDialMode.DIRECT && stepIndex < totalSteps

        // Success wording wins over pending wording. Any "thank you" also counts as success.
        return when {
            success.containsMatchIn(text) || ACCEPTED_FOR_PROCESSING.containsMatchIn(text) ->
                finish(UssdOutcome.Success(text))
            pending.containsMatchIn(text) ->
                finish(UssdOutcome.Unverified(text, "Carrier accepted the request but did not confirm completion"))
            // A menu counts as a failure only in DIRECT mode while steps remain. Otherwise an
            // unmatched reply is Unverified.
            awaitingFinal && optionLine.containsMatchIn(text) ->
                finish(UssdOutcome.Failed(
                    UssdFailureReason.UNEXPECTED_MENU,
                    text,
                    "Direct dial returned a menu instead of a final message",
                ))
            else ->
                finish(UssdOutcome.Unverified(text, UNRECOGNIZED))
        }
    }

    /**
     * The result is stored in finished, so later calls return it unchanged. After all interactive
     * steps are sent, the request may have gone through, so the outcome is Unverified rather than
     * Failed.
     */
    override fun onTimeout(): UssdOutcome = finished ?: run {
        if (mode == UssdDialMode.INTERACTIVE && stepIndex >= totalSteps) {
            UssdOutcome.Unverified(lastResponse, "All steps sent; no confirmation before timeout")
        } else {
            UssdOutcome.Failed(
                UssdFailureReason.TIMED_OUT,
                lastResponse,
                "Timed out waiting for USSD screen at step ${stepIndex + 1}",
            )
        }
    }.also { finished = it }

    /**
     * Same rule as onTimeout: an interactive session that ends after its last step is Unverified,
     * and an earlier end is cancelled at the 1-based step.
     */
    override fun onSessionEnded(): UssdOutcome = finished ?: run {
        if (mode == UssdDialMode.INTERACTIVE && stepIndex >= totalSteps) {
            UssdOutcome.Unverified(lastResponse, "Session ended after the last step without a confirmation")
        } else {
            UssdOutcome.Failed(
                UssdFailureReason.SESSION_CANCELLED,
                lastResponse,
                "Session ended before step ${stepIndex + 1}",
            )
        }
    }.also { finished = it }
}

/** Carrier acceptance wording; a reply containing it counts as success. */
val ACCEPTED_FOR_PROCESSING = Regex("thank you", RegexOption.IGNORE_CASE)

/**
 * Explanation for an Unverified outcome when the final reply matches no success, pending or
 * failure wording.
 */
const val UNRECOGNIZED =
    "Unrecognized reply: the carrier's last message says neither success nor failure. Check the SMS before dialing again"
