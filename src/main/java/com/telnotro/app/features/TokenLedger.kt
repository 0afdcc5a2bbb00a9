/*
 * Reserves one credit before a transaction and settles it after the terminal result, always
 * returning a copy instead of changing the wallet. Both daily and monthly unlimited plans pass
 * through unchanged; only NO_EXPIRY_CREDITS wallets are counted.
 */
package com.telnotro.app.features

class TokenLedger {
    fun reserveForTransaction(wallet: TokenWallet): TokenWallet? {
        return when (wallet.plan) {
            TokenPlan.DAILY_UNLIMITED,
            TokenPlan.MONTHLY_UNLIMITED -> wallet

            TokenPlan.NO_EXPIRY_CREDITS -> {
                // Credits held by unsettled transactions don't count, so 3 remaining with 3
                // reserved gives 0 and returns null.
                val available = wallet.remainingCredits - wallet.reservedCredits
                if (available <= 0) return null

                wallet.copy(reservedCredits = wallet.reservedCredits + 1)
            }
        }
    }

    fun resolveTransaction(wallet: TokenWallet, result: TransactionTerminal): TokenWallet {
        if (wallet.plan != TokenPlan.NO_EXPIRY_CREDITS) return wallet

        // Success and failure both spend the credit and release its hold, cancel only releases the
        // hold, and pending keeps it.
        return when (result) {
            TransactionTerminal.SUCCESS,
            TransactionTerminal.FAILED -> wallet.copy(
                remainingCredits = (wallet.remainingCredits - 1).coerceAtLeast(0),
                reservedCredits = (wallet.reservedCredits - 1).coerceAtLeast(0)
            )

            TransactionTerminal.CANCELLED -> wallet.copy(
                reservedCredits = (wallet.reservedCredits - 1).coerceAtLeast(0)
            )

            TransactionTerminal.PENDING -> wallet
        }
    }
}
