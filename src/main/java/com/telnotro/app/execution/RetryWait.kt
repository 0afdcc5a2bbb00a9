package com.telnotro.app.execution

import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.ScheduledRenewal
import com.telnotro.app.offline.RenewalSchedule

/**
 * The card of a delayed auto-retry: a [ScheduledRenewal] `retrywait:<code>` in status RETRY_WAIT,
 * which the Transaction Center shows with its countdown ([com.telnotro.app.transactions.RetryCountdown]).
 */
object RetryWait {
    private const val PREFIX = "retrywait:"

    fun mark(store: LocalStore, offerId: String, offerName: String, recipient: String, code: String, attempt: Int, atMs: Long) {
        store.saveScheduledRenewal(
            ScheduledRenewal(
                "$PREFIX$code", recipient, offerId, offerName, RenewalSchedule.format(atMs), atMs,
                false, 1, "RETRY_WAIT", System.currentTimeMillis(), "Auto-retry #$attempt",
            ),
        )
    }

    /**
     * Removes the card of [code] as its retry starts. True when the retry may run: there was no
     * card (an immediate retry) or it was still waiting; false when it was cancelled meanwhile.
     */
    fun consume(store: LocalStore, code: String): Boolean {
        val card = store.loadScheduledRenewals().firstOrNull { it.id == "$PREFIX$code" } ?: return true
        store.deleteScheduledRenewal(card.id)
        return card.status == "RETRY_WAIT"
    }
}
