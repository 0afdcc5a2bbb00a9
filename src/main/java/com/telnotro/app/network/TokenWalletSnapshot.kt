/*
 * Wallet state that fetch and activate parse from JSON, or that offlineSnapshot builds.
 */
package com.telnotro.app.network

data class TokenWalletSnapshot(
    val dailyActive: Boolean,
    val dailyExpiresAt: String?,
    val monthlyActive: Boolean,
    val monthlyExpiresAt: String?,
    val creditBalance: Int,
    val reservedCredits: Int,
    val availableCredits: Int,
)
