package com.telnotro.app.execution

import com.telnotro.app.utils.MenuMatch
import com.telnotro.app.utils.ResolvedUssd
import com.telnotro.app.utils.UssdDialMode
import com.telnotro.app.utils.UssdMenuOption
import com.telnotro.app.utils.UssdMenuPlan

/**
 * USSD menu navigation driven by a route's configured flow ([UssdFlow]) instead of the preset
 * steps of a pattern.
 *
 * Each screen is first judged like a final reply in [UssdPatternSession] (DIRECT mode): loading
 * screens wait and failure wording ends the session. Otherwise the current [FlowStep] answers it:
 * a key as-is, the customer [phone], a menu, offer or confirmation row found by its label through
 * [UssdMenuPlan.match]. A row that is not shown pages on through the menu's "more" option, presses
 * the configured fallback number, declines a confirmation shown in its place or jumps to another
 * step, as the flow says; otherwise the session fails with UNEXPECTED_MENU rather than answering
 * blindly. The End step (or the end of the flow) takes the verdict of the reply.
 */
class UssdFlowSession(
    private val phone: String,
    private val steps: List<FlowStep>,
) : UssdScreenSession {

    /** Index of the flow step that answers the next screen; Goto steps move it. */
    override var stepIndex: Int = 0
        private set

    /** The last screen answered, so a screen the carrier keeps up is never answered twice. */
    private var lastAnswered: String? = null
    private var lastResponse: String = ""
    var finished: UssdOutcome? = null
        private set

    /** "More" pages followed for the current step. */
    private var pages = 0

    private fun finish(outcome: UssdOutcome): UssdAction {
        finished = outcome
        return UssdAction.Done(outcome)
    }

    /** Judges [text] as a final reply, with the wording of [UssdPatternSession]. */
    private fun judge(text: String): UssdAction =
        UssdPatternSession(NO_STEPS, UssdDialMode.DIRECT).onScreen(text)

    private fun send(value: String, text: String, next: Int): UssdAction {
        lastAnswered = text
        val answered = stepIndex
        if (next != stepIndex) pages = 0
        stepIndex = next
        return UssdAction.Send(value, answered)
    }

    private fun unexpected(text: String, detail: String): UssdAction =
        finish(UssdOutcome.Failed(UssdFailureReason.UNEXPECTED_MENU, text, detail))

    override fun onScreen(raw: String): UssdAction {
        // Once a verdict exists, every later screen repeats it without being checked again.
        finished?.let { return UssdAction.Done(it) }
        val text = raw.trim()
        // Blank and loading screens wait, as in UssdPatternSession.
        if (text.isEmpty()) return UssdAction.Wait
        // The carrier may keep our last answered screen up while it processes the send.
        if (text == lastAnswered) return UssdAction.Wait
        val verdict = judge(text)
        if (verdict is UssdAction.Wait) return UssdAction.Wait
        lastResponse = text
        // Failure wording ends the session before any step answers the screen.
        if (verdict is UssdAction.Done && verdict.outcome is UssdOutcome.Failed) return finish(verdict.outcome)
        return answer(text, verdict, 0)
    }

    private fun answer(text: String, verdict: UssdAction, hops: Int): UssdAction {
        // Every jump on one screen counts, so a flow that only jumps around cannot loop forever.
        if (hops > steps.size) return unexpected(text, "The menu flow jumps in a loop without answering")
        // Past the last step the flow is complete, as at an End step.
        val step = steps.getOrNull(stepIndex) ?: FlowStep.End
        val options = UssdMenuPlan.parseOptions(text)
        return when (step) {
            is FlowStep.Goto -> jump(step.index, text, verdict, hops)
            is FlowStep.Key -> send(step.value, text, stepIndex + 1)
            is FlowStep.Phone ->
                // The number never goes into a PIN or password prompt.
                if (secretPrompt.containsMatchIn(text)) {
                    unexpected(text, "Step ${stepIndex + 1} expects the number prompt but the screen asks for a PIN")
                } else {
                    send(phone, text, stepIndex + 1)
                }
            is FlowStep.Offer -> when (val match = find(listOf(step.label), options)) {
                is MenuMatch.Found -> send(match.option.number, text, stepIndex + 1)
                is MenuMatch.Ambiguous -> unexpected(text, "More than one menu line matches '${step.label}'")
                MenuMatch.NotShown -> more(step.more, options, text)
                    ?: unexpected(text, "'${step.label}' is not shown in the menu; nothing was selected")
            }
            is FlowStep.Menu -> when (val match = find(listOf(step.label) + step.aliases, options)) {
                is MenuMatch.Found -> send(match.option.number, text, stepIndex + 1)
                is MenuMatch.Ambiguous -> unexpected(text, "More than one menu line matches '${step.label}'")
                MenuMatch.NotShown -> missing(step, options, text, verdict, hops)
            }
            is FlowStep.Confirm -> when (val match = find(listOf(step.label), options)) {
                is MenuMatch.Found -> send(match.option.number, text, stepIndex + 1)
                is MenuMatch.Ambiguous -> unexpected(text, "More than one menu line matches '${step.label}'")
                MenuMatch.NotShown ->
                    // An optional confirmation that is not shown is skipped; the next step takes
                    // this screen.
                    if (step.optional) jump(stepIndex + 1, text, verdict, hops)
                    else unexpected(text, "Step ${stepIndex + 1} expects '${step.label}' but the screen does not show it")
            }
            // The flow is complete: this screen is the carrier's final reply.
            FlowStep.End -> finish((verdict as? UssdAction.Done)?.outcome ?: UssdOutcome.Unverified(text, UNRECOGNIZED))
        }
    }

    /** A menu row that is not shown: more, fallback number, declined confirmation, jump, else failure. */
    private fun missing(
        step: FlowStep.Menu,
        options: List<UssdMenuOption>,
        text: String,
        verdict: UssdAction,
        hops: Int,
    ): UssdAction {
        more(step.moreIfMissing, options, text)?.let { return it }
        step.fallbackNumber?.let { number ->
            if (options.any { it.number == number }) return send(number, text, stepIndex + 1)
        }
        if (step.declineIfConfirm) {
            // A confirmation shown in place of the menu is declined; the step then waits for the menu.
            val decline = options.firstOrNull { declineOption.containsMatchIn(it.text) }
            if (decline != null && options.any { acceptOption.containsMatchIn(it.text) }) {
                return send(decline.number, text, stepIndex)
            }
        }
        step.ifMissingGoto?.let { return jump(it, text, verdict, hops) }
        return unexpected(text, "Step ${stepIndex + 1} expects the '${step.label}' menu but the screen does not show it")
    }

    /** Moves to step [index] and lets it answer the same screen. */
    private fun jump(index: Int, text: String, verdict: UssdAction, hops: Int): UssdAction {
        if (index != stepIndex) pages = 0
        stepIndex = index
        return answer(text, verdict, hops + 1)
    }

    /** Presses the screen's "more" option while paging is allowed and the page limit not reached. */
    private fun more(allowed: Boolean, options: List<UssdMenuOption>, text: String): UssdAction? {
        if (!allowed || pages >= MAX_PAGES) return null
        val option = options.firstOrNull { moreOption.containsMatchIn(it.text) } ?: return null
        pages++
        return send(option.number, text, stepIndex)
    }

    /** The first label found wins; an ambiguous label refuses unless a later label is found. */
    private fun find(labels: List<String>, options: List<UssdMenuOption>): MenuMatch {
        var result: MenuMatch = MenuMatch.NotShown
        for (label in labels) {
            when (val match = UssdMenuPlan.NONE.match(label, options)) {
                is MenuMatch.Found -> return match
                is MenuMatch.Ambiguous -> result = match
                MenuMatch.NotShown -> Unit
            }
        }
        return result
    }

    /** Whether every step left (after jumps and optional confirmations) is the end of the flow. */
    private fun allSent(): Boolean {
        var index = stepIndex
        repeat(steps.size + 1) {
            when (val step = steps.getOrNull(index)) {
                null, FlowStep.End -> return true
                is FlowStep.Goto -> index = step.index
                is FlowStep.Confirm -> if (step.optional) index++ else return false
                else -> return false
            }
        }
        return false
    }

    /**
     * As in UssdPatternSession: once all steps are sent the request may have gone through, so the
     * outcome is Unverified rather than Failed.
     */
    override fun onTimeout(): UssdOutcome = finished ?: run {
        if (allSent()) {
            UssdOutcome.Unverified(lastResponse, "All steps sent; no confirmation before timeout")
        } else {
            UssdOutcome.Failed(
                UssdFailureReason.TIMED_OUT,
                lastResponse,
                "Timed out waiting for USSD screen at step ${stepIndex + 1}",
            )
        }
    }.also { finished = it }

    override fun onSessionEnded(): UssdOutcome = finished ?: run {
        if (allSent()) {
            UssdOutcome.Unverified(lastResponse, "Session ended after the last step without a confirmation")
        } else {
            UssdOutcome.Failed(
                UssdFailureReason.SESSION_CANCELLED,
                lastResponse,
                "Session ended before step ${stepIndex + 1}",
            )
        }
    }.also { finished = it }

    private companion object {
        /** Most "more" pages followed while looking for one row. */
        const val MAX_PAGES = 10

        /** A pattern without steps, so the judge session gives the final verdict at once. */
        val NO_STEPS = ResolvedUssd("", "", "", emptyList())

        val moreOption = Regex("^\\s*(more|next)\\b|>>", RegexOption.IGNORE_CASE)
        val acceptOption = Regex("^\\s*(accept|confirm|yes|ok|proceed|buy)\\b", RegexOption.IGNORE_CASE)
        val declineOption = Regex("^\\s*(decline|reject|no|cancel)\\b", RegexOption.IGNORE_CASE)
        val secretPrompt = Regex("\\bpin\\b|password|passcode", RegexOption.IGNORE_CASE)
    }
}
