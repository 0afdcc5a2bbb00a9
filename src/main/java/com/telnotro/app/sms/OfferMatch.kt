package com.telnotro.app.sms

import com.telnotro.app.network.OfferDto

/**
 * Outcome of matching an incoming M-PESA message to a known offer.
 */
sealed class OfferMatch {
    /** A known offer was found. */
    data class Matched(val offer: OfferDto) : OfferMatch()

    /** No offer applies; [reason] says why. */
    data class Unresolved(val reason: String) : OfferMatch()
}
