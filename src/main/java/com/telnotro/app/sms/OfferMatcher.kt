package com.telnotro.app.sms

import com.telnotro.app.network.OfferDto
import com.telnotro.app.utils.PatternValidation
import com.telnotro.app.utils.UssdPattern

/**
 * Resolve a Paybill payment's amount to the offer the customer intended.
 *
 * If several active offers share a price, this resolves only when it can be
 * certain, and otherwise reports WHY it can't.
 */
object OfferMatcher {

  fun match(amount: Int, messageText: String, offers: List<OfferDto>): OfferMatch {
    // Candidates must be flagged active, not marked "Disabled", and priced exactly the paid
    // amount.
    val candidates = offers.filter { it.active && it.status != "Disabled" && it.price == amount }
    if (candidates.isEmpty()) {
      return OfferMatch.Unresolved("no active offer is priced Ksh $amount")
    }

    val offer =
      if (candidates.size == 1) candidates.first()
      else {
        // Tie-break by an offer name (at least 3 letters/digits) that appears in the SMS text.
        val hay = norm(messageText)
        val named = candidates.filter { norm(it.name).length >= 3 && hay.contains(norm(it.name)) }
        when {
          // Only exactly one name found in the text decides it; none or several fall through to
          // the USSD-code check.
          named.size == 1 -> named.single()
          // Every candidate maps to the identical USSD code, so any of them is
          // safe to run — fall through and use it.
          candidates.map { it.executableCode.trim() }.distinct().size == 1 -> candidates.first()
          else ->
            return OfferMatch.Unresolved(
              "${candidates.size} offers are priced Ksh $amount (${candidates.joinToString { it.name }}); " +
                "cannot tell which one was paid for"
            )
        }
      }

    // Only the chosen offer's code is checked, and it is trimmed first, so a whitespace-only code
    // counts as missing.
    val code = offer.executableCode.trim()
    if (code.isEmpty()) {
      return OfferMatch.Unresolved("offer '${offer.name}' has no USSD code saved")
    }
    // Refuse to match an offer whose USSD code can't be executed.
    val invalid = UssdPattern.validate(code)
    if (invalid is PatternValidation.Invalid) {
      return OfferMatch.Unresolved("offer '${offer.name}' has an invalid USSD pattern: ${invalid.reason}")
    }
    return OfferMatch.Matched(offer)
  }

  /**
   * For example, "Daily 1.5GB!" becomes "daily15gb", so case, spacing and punctuation don't affect
   * the name match.
   */
  private fun norm(s: String): String = s.lowercase().filter { it.isLetterOrDigit() }
}
