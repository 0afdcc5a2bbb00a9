package com.telnotro.app.execution

import com.telnotro.app.features.TokenLedger
import com.telnotro.app.features.TokenWallet
import com.telnotro.app.features.TransactionTerminal

/**
 * Reaches ledger state through [TokenLedger].
 */
class TransactionExecutionService(private val tokenLedger: TokenLedger) {

    /** Reserve a token from the wallet for a transaction; null when none is free. */
    fun reserve(wallet: TokenWallet): TokenWallet? =
        tokenLedger.reserveForTransaction(wallet)

    /** Resolve the reservation once the request reaches a terminal. */
    fun resolve(wallet: TokenWallet, terminal: TransactionTerminal): TokenWallet =
        tokenLedger.resolveTransaction(wallet, terminal)
}
