/*
 * The fixed set of values a Transaction's status field can hold.
 */
package com.telnotro.app.model

enum class TransactionStatus {
    LIVE,
    SUCCESSFUL,
    AWAITING_COMMISSION,
    FAILED,
    PENDING,
    UNMATCHED,
    SCHEDULED
}
