/*
 * Lists the transaction outcomes that resolveTransaction turns into credit changes.
 */
package com.telnotro.app.features

enum class TransactionTerminal {
    SUCCESS,
    FAILED,
    PENDING,
    CANCELLED
}
