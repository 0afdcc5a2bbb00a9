/*
 * Lists the wallet plans; TokenLedger counts credits only for NO_EXPIRY_CREDITS.
 */
package com.telnotro.app.features

enum class TokenPlan {
    DAILY_UNLIMITED,
    MONTHLY_UNLIMITED,
    NO_EXPIRY_CREDITS
}
