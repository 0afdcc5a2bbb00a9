/*
 * Classifies menu screens for an offer. The single-screen check reports Ready or Unmatched, and
 * multi-step screens are always reported Pending.
 */
package com.telnotro.app.core

import com.telnotro.app.model.Offer

class SmartOfferRouter {
    fun matchVisibleMenu(offer: Offer, visibleTexts: List<String>): RouteResult {
        // Uses a case-insensitive substring test, so a visible line "buy 1gb now" matches an offer
        // whose product is "1GB".
        val found = visibleTexts.any {
            it.contains(offer.product, ignoreCase = true) ||
                it.contains(offer.name, ignoreCase = true)
        }
        return if (found) RouteResult.Ready("Offer matched the visible menu.")
        else RouteResult.Unmatched("The configured offer was not confidently identified in the current menu.")
    }

    fun onMultiStepScreenChanged(visibleTexts: List<String>): RouteResult {
        return if (visibleTexts.isNotEmpty()) {
            RouteResult.Pending("Screen inspected; waiting for a confident next step.")
        } else RouteResult.Pending("No readable menu state; keep order pending.")
    }
}
