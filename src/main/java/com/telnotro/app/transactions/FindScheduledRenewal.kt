/*
 * Finds a stored renewal plan for this customer and offer that is still scheduled or executing.
 */
package com.telnotro.app.transactions

import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.ScheduledRenewal
import com.telnotro.app.network.LiveTransactionDto
import com.telnotro.app.network.OfferDto

internal suspend fun findScheduledRenewal(
    localStore: LocalStore,
    transaction: LiveTransactionDto,
    scheduleOffer: OfferDto?
): ScheduledRenewal? {
    // A failed load returns null, just like no match; with a null scheduleOffer, only plans whose
    // offerId is null can match.
    return runCatching {
        localStore.loadScheduledRenewals().firstOrNull { plan ->
            plan.customerPhone == transaction.customerPhone &&
                plan.offerId == scheduleOffer?.id &&
                (plan.status == "SCHEDULED" || plan.status == "EXECUTING")
        }
    }.getOrNull()
}
