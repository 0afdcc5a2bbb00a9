/*
 * Holds a wallet's plan, credit counts and optional expiry; TokenLedger returns changed copies.
 */
package com.telnotro.app.features

data class TokenWallet(
    val plan: TokenPlan,
    val purchasedCredits: Int = 0,
    val remainingCredits: Int = 0,
    val reservedCredits: Int = 0,
    val expiresAtMillis: Long? = null
)
