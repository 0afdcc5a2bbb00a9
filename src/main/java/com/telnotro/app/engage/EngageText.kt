/*
 * Holds the fixed SMS texts of an engagement conversation as constants, plus three builders that
 * splice values into a template: scheduled inserts an hh:mm string, requested inserts an offer's
 * name and price (the price twice), and topupLow inserts a whole-shilling amount. Nothing here
 * chooses when a text goes out, and the builders do no formatting of their own, so callers must
 * pass already-formatted values such as EngageTime.hhmm output.
 */
package com.telnotro.app.engage

import com.telnotro.app.network.OfferDto

/**
 * The SMS texts sent during an engagement conversation.
 */
object EngageText {
    /** Choice menu. */
    const val ENGAGEMENT =
        "You have already received your recommended offers.\n\n" +
        "What would you like to do next?\n\n" +
        "Reply 1 to receive our available offers menu by SMS.\n\n" +
        "Reply 2 to top up any amount and receive other recommended offers.\n\n" +
        "Reply 3 to schedule your next offer for tomorrow at your preferred time.\n\n" +
        "Thank you for using E.BINGWA."

    /**
     * Restates the three numbered choices of ENGAGEMENT on one line, so the digits here must stay
     * in step with that menu.
     */
    const val INVALID_REPLY =
        "Sorry, we did not understand your reply. Reply 1 for the offers menu, 2 to top up, or 3 to schedule your next offer for tomorrow."

    /**
     * Every example is a 24-hour hh:mm that EngageTime.parse accepts; parse also takes forms not
     * listed here, such as 7.05, 7h05 or 7:05pm.
     */
    const val ASK_TIME =
        "At what time would you like to receive your next offer tomorrow?\n\n" +
        "Please reply with your preferred time.\n\n" +
        "Examples:\n" +
        "07:00\n" +
        "08:30\n" +
        "12:00\n" +
        "15:30\n" +
        "20:00\n\n" +
        "E.BINGWA will automatically schedule your offer."

    /**
     * Both sample times parse without am/pm because their hours fall within 0..23, for example
     * 15:30 gives (15, 30).
     */
    const val INVALID_TIME =
        "Sorry, we could not read that time. Please reply with a time such as 08:30 or 15:30."

    /** Confirmation. `hhmm` is the chosen `hh:mm`. */
    fun scheduled(hhmm: String): String =
        "Your offer has been successfully scheduled for tomorrow at $hhmm.\n\n" +
        "E.BINGWA will automatically process your offer at your selected time.\n\n" +
        "Thank you for using E.BINGWA."

    /** Choice-1 confirmation with the offer name and price substituted. */
    fun requested(o: OfferDto): String =
        "We have received your request for ${o.name} (KSh ${o.price}). " +
        "It will be processed once your payment of KSh ${o.price} is confirmed.\n\n" +
        "Thank you for using E.BINGWA."

    /** Choice-2 top-up prompt. */
    const val TOPUP =
        "Please top up any amount to receive other available offers. " +
        "Once your top-up is detected, E.BINGWA will check your eligibility and recommend available offers."

    /** Top-up received but below every offer price (`amount` substituted). */
    fun topupLow(amount: Int): String =
        "Your top-up of KSh $amount was received, but it is not enough for an available offer yet. " +
        "Please top up more to see other offers."

    /** No eligible offers on the refreshed menu. */
    const val NO_OFFERS =
        "Sorry, there are no offers available right now. Please try again later."
}
