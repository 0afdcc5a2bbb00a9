package com.telnotro.app.utils

import com.telnotro.app.execution.UssdAction
import com.telnotro.app.execution.UssdFailureReason
import com.telnotro.app.execution.UssdOutcome
import com.telnotro.app.execution.UssdPatternSession

/**
 * Prepares an offer's USSD code for dialing and maps the carrier's reply or
 * failure code onto a [UssdOutcome].
 */
object ExpressUssd {

  /**
   * Stage 1. Fails fast (no dial) when the offer has no stored USSD code;
   * otherwise resolves it through [UssdFormatter].
   */
  fun prepare(offerCode: String?, recipientPhone: String?): Result<ResolvedUssd> {
    // A code that is null or only whitespace counts as missing. Only the trimmed code is passed to
    // resolve.
    val trimmed = offerCode?.trim()?.takeIf { it.isNotEmpty() }
      ?: return Result.failure(IllegalArgumentException("This offer has no saved USSD code"))
    return UssdFormatter.resolve(trimmed, recipientPhone)
  }

  /**
   * Stage 2. Judges one carrier reply through [UssdPatternSession] in DIRECT
   * mode; anything other than a finished session is reported as a carrier error.
   */
  fun evaluate(resolved: ResolvedUssd, response: String): UssdOutcome {
    // A fresh session is built for each call, so each reply is judged on its own, with no state
    // from earlier screens.
    val session =
      UssdPatternSession(resolved, UssdDialMode.DIRECT)
    // Any action other than Done is reported as CARRIER_ERROR with the fixed "Empty reply" detail.
    // This includes a screen that asks for further input.
    return when (val transition = session.onScreen(response)) {
      is UssdAction.Done -> transition.outcome
      else -> UssdOutcome.Failed(UssdFailureReason.CARRIER_ERROR, response, "Empty reply from the carrier")
    }
  }

  /**
   * Stage 2 (failure branch). Maps a USSD failure code onto a failed outcome:
   *  - `-1` and `-2` -> NETWORK_UNAVAILABLE, each with its own message.
   *  - anything else -> CARRIER_ERROR.
   */
  fun evaluateFailureCode(code: Int): UssdOutcome.Failed = when (code) {
    -2 -> UssdOutcome.Failed(UssdFailureReason.NETWORK_UNAVAILABLE, "", "USSD service unavailable (code -2)")
    -1 -> UssdOutcome.Failed(UssdFailureReason.NETWORK_UNAVAILABLE, "", "Connection problem: the phone could not complete the USSD request (code -1)")
    else -> UssdOutcome.Failed(UssdFailureReason.CARRIER_ERROR, "", "Carrier rejected the USSD request (code $code)")
  }

  /** Wire state for the outcome report. */
  fun stateOf(o: UssdOutcome): String = when (o) {
    is UssdOutcome.Success -> "SUCCESSFUL"
    is UssdOutcome.Unverified -> "PENDING"
    is UssdOutcome.Failed ->
      if (o.reason == UssdFailureReason.SESSION_CANCELLED) "CANCELLED" else "FAILED"
  }

  /** Session evidence text for the outcome report. */
  fun evidenceOf(o: UssdOutcome): String = when (o) {
    is UssdOutcome.Success -> o.response
    is UssdOutcome.Failed ->
      "${o.reason}: ${o.detail} | USSD: ${o.response}"
    is UssdOutcome.Unverified ->
      "UNVERIFIED: ${o.detail} | USSD: ${o.response}"
  }
}
