/*
 * Decides whether a transaction shows the verification badge, where SUCCESSFUL and
 * AWAITING_COMMISSION both count as success. The store overload finds the cached offer by exact
 * name and reads its strictMode setting. For strict offers, it searches the response log under the
 * provider code for a success message, then delegates to the flag overload.
 */
package com.telnotro.app.transactions

import com.telnotro.app.data.LocalStore

object StrictVerify {

    /** True when a successful transaction should show the verification badge. */
    fun showBadge(status: String?, strict: Boolean, hasConfirmation: Boolean): Boolean {
        if (StatusMarkKind.of(status) != StatusMarkKind.SUCCESS) return false
        return !strict || hasConfirmation
    }

    /** Resolve the badge for a transaction by its offer + the captured confirmations. */
    fun showBadge(store: LocalStore, status: String?, providerCode: String?, offerName: String?): Boolean {
        if (StatusMarkKind.of(status) != StatusMarkKind.SUCCESS) return false

        // A null or blank name matches no offer, so strict stays false and success alone shows the
        // badge.
        val offer = store.cachedOffers().firstOrNull { !offerName.isNullOrBlank() && it.name == offerName }
        val settings = offer?.let { store.loadOfferSettings(it.id) }
        val strict = settings?.strictMode ?: false
        if (!strict) return true

        val hasConf = providerCode.orEmpty().isNotBlank() &&
            runCatching {
                store.responseLog().confirmations(providerCode.orEmpty()).any {
                    TransactionDisplay.isSuccessMessage(it.body)
                }
            }.getOrDefault(false)
        return showBadge(status, true, hasConf)
    }
}
