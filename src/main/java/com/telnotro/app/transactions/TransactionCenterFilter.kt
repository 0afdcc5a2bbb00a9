/*
 * Defines the Transaction Center status tabs, their display order (which puts AWAITING_COMMISSION
 * after SUCCESSFUL) and each tab's starting date range.
 */
package com.telnotro.app.transactions

/** Status tabs on the Transaction Center. */
enum class TransactionCenterFilter {
    LIVE,
    ALL,
    SUCCESSFUL,
    FAILED,
    PENDING,
    AWAITING_COMMISSION,
    UNMATCHED,
    SCHEDULED;

    companion object {
        val tabOrder: List<TransactionCenterFilter> = listOf(
            LIVE,
            ALL,
            SUCCESSFUL,
            AWAITING_COMMISSION,
            FAILED,
            PENDING,
            UNMATCHED,
            SCHEDULED,
        )

        fun defaultDate(filter: TransactionCenterFilter): TransactionDateRange? =
            when (filter) {
                // Only the live tab opens without a date range; every other tab starts at today.
                LIVE -> null
                else -> TransactionDateRange.TODAY
            }
    }
}
