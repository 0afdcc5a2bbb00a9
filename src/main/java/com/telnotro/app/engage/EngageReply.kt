/*
 * Turns an inbound Engage SMS body, plus the session and the offers, into an EngageDecision
 * holding reply texts, the next state and an action. The digits 1, 2 and 3 are checked first, in
 * any state. Otherwise the body is read as a time while in TIME, or as an offer code or name while
 * in CHOICE or OFFERED.
 */
package com.telnotro.app.engage

import com.telnotro.app.network.OfferDto

/**
 * The Engage decision engine: given the session, the inbound body and the
 * offers, decide the replies, the next state and any action.
 */
object EngageReply {

    fun decide(s: EngageSession, body: String, offers: List<OfferDto>): EngageDecision {
        val t = body.trim()
        when (t) {
            "1" -> {
                val menu = EngageMenu.build(offers)
                // No open offers in a known category leaves the state unchanged.
                if (menu.isEmpty()) return EngageDecision(
                    listOf(EngageText.NO_OFFERS),
                    s.state, EngageAction.None
                )
                // An OFFERED session keeps its state; any other moves to CHOICE.
                val next = if (s.state == "OFFERED") s.state else "CHOICE"
                return EngageDecision(menu, next, EngageAction.None)
            }
            "2" -> return EngageDecision(
                listOf(EngageText.TOPUP),
                "TOPUP", EngageAction.None
            )
            "3" -> return EngageDecision(
                listOf(EngageText.ASK_TIME),
                "TIME", EngageAction.StartTime(s.phone)
            )
        }
        // An unparseable time keeps the session in TIME so the sender can retry.
        if (s.state == "TIME") {
            val hm = EngageTime.parse(t)
                ?: return EngageDecision(
                    listOf(EngageText.INVALID_TIME),
                    "TIME", EngageAction.None
                )
            return EngageDecision(
                listOf(EngageText.scheduled(EngageTime.hhmm(hm.first, hm.second))),
                "DONE", EngageAction.Schedule(hm.first, hm.second)
            )
        }
        if (s.state == "CHOICE" || s.state == "OFFERED") {
            val offer = EngageMenu.find(t, offers)
            if (offer != null) {
                // Confirms only when an OFFERED session's top-up covers the price: with 100 topped
                // up and a price of 50, no text is sent and the state becomes DONE.
                val confirm = s.state == "OFFERED" && s.topupAmount >= offer.price
                return EngageDecision(
                    if (confirm) emptyList()
                    else listOf(EngageText.requested(offer)),
                    if (confirm) "DONE" else s.state,
                    EngageAction.Request(offer, confirm)
                )
            }
        }
        // Unmatched replies, and offer names sent in other states, keep the current state.
        return EngageDecision(
            listOf(EngageText.INVALID_REPLY),
            s.state, EngageAction.None
        )
    }
}
