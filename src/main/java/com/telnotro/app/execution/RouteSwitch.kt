package com.telnotro.app.execution

import org.json.JSONArray
import org.json.JSONObject

/**
 * ROUTE SWITCHING — PURE DECISION LOGIC.
 *
 * Alt-routes are SAME-EFFECT, OTHER-PATH steps passed in the order's route_config.
 * Each alt route is an EQUIVALENT STEP to the primary, NOT a "skip primary and
 * finish" shortcut. So a primary step failing on UNEXPECTED_MENU / CARRIER_ERROR
 * falls to the NEXT alt of the SAME ladder (primary + ranked alts).
 *
 * Switch ONLY on failures where an alternate path plausibly succeeds; the
 * confirmation guard outranks switching (a "pending" confirmation wording must
 * NEVER start an alternate — duplicate-delivery risk).
 */
object RouteSwitch {

    const val ALT_ROUTES = "alt_routes"

    /** Does the primary have ranked alternates to switch to? */
    fun hasNext(routeConfig: JSONObject?): Boolean =
        (routeConfig?.optJSONArray(ALT_ROUTES)?.length() ?: 0) > 0

    /** Total route count (primary + alts). */
    fun routeCount(routeConfig: JSONObject?): Int =
        1 + (routeConfig?.optJSONArray(ALT_ROUTES)?.length() ?: 0)

    /** Switch only on a plausible-alt failure AND never a confirmation wording. */
    fun shouldSwitch(outcome: UssdOutcome): Boolean {
        if (outcome !is UssdOutcome.Failed) return false
        // Guard first: a confirmation-pending wording must never start an alternate.
        val text = "${outcome.detail} ${outcome.response}"
        // The wording guard runs before the reason check, so even an UNEXPECTED_MENU or
        // CARRIER_ERROR failure never switches when this text matches.
        if (ExpressChain.recommended.containsMatchIn(text)) return false
        return when (outcome.reason) {
            UssdFailureReason.UNEXPECTED_MENU,
            UssdFailureReason.CARRIER_ERROR -> true
            else -> false
        }
    }

    /**
     * Build the next-route order: the best remaining alt, promoted to primary
     * (start_code/ussd_pattern/offer_identity swapped in), the other matching alts
     * kept as further fallbacks. Null when exhausted. NEVER mutates [order].
     */
    fun next(order: JSONObject): JSONObject? {
        val cfg = order.optJSONObject("route_config") ?: return null
        val alts = cfg.optJSONArray(ALT_ROUTES) ?: return null

        // Remember the primary's source code (the dialled code that started this chain).
        val primarySource = cfg.optString("source_ussd_code").ifBlank { cfg.optString("start_code") }
        val baseIdentity = cfg.optJSONObject("offer_identity")

        // Candidate alt steps, active only, ranked by priority.
        val candidates = (0 until alts.length())
            .mapNotNull { alts.optJSONObject(it) }
            .filter { it.optBoolean("active", true) }
            .sortedBy { it.optInt("priority", 99) }
            .filter { alt ->
                // Same-family guard: an alt must dial the same source code …
                val altStart = alt.optString("start_code", "")
                // When the primary has no source code, an alt with any start_code passes.
                if (primarySource.isNotBlank() && altStart != primarySource) return@filter false
                // … and must NOT change the offer identity (utility/amount/recipient…).
                val altId = alt.optJSONObject("offer_identity")
                // Identities are compared as serialised text, so the same fields in another key
                // order count as different. An alt without an identity, or a primary without one,
                // always passes.
                if (baseIdentity != null && altId != null && altId.toString() != baseIdentity.toString()) return@filter false
                true
            }

        val promoted = candidates.firstOrNull() ?: return null
        // Remaining candidates after the promoted one -> new ladder.
        val remaining = JSONArray()
        // Copies go through toString, so the returned order shares no objects with the input.
        candidates.drop(1).forEach { remaining.put(JSONObject(it.toString())) }

        val next = JSONObject(promoted.toString())
        // Only the candidates filtered here form the new ladder. Inactive or off-family alts are
        // dropped for all later switches.
        next.remove(ALT_ROUTES)
        if (primarySource.isNotBlank()) next.put("source_ussd_code", primarySource)
        // The primary's identity overwrites whatever identity the promoted alt carried.
        if (baseIdentity != null) next.put("offer_identity", JSONObject(baseIdentity.toString()))
        if (remaining.length() > 0) next.put(ALT_ROUTES, remaining)

        // A missing route_n reads as 0. For example, order_id "A7" gives route_n 1 and run_id
        // "A7:r1" on the first switch.
        val routeN = order.optInt("route_n") + 1
        val out = JSONObject(order.toString())
        out.put("route_config", next)
        out.put("route_n", routeN)
        // Mirror the promoted route into the flat fields the executor reads.
        next.optString("ussd_pattern").takeIf { it.isNotBlank() }?.let { out.put("ussd_code", it) }
        // Fresh run identity for this route attempt.
        val orderId = order.optString("order_id")
        out.put("run_id", "$orderId:r$routeN")
        return out
    }
}
