package com.telnotro.app.ui

import android.content.Context
import android.widget.Toast

/**
 * Shows the outcome of a promo redemption: the number of days added on
 * success, otherwise the failure's message or a generic fallback.
 */
internal fun showPromoResult(context: Context, result: Result<Int>) {
    // getOrThrow runs only on success; a failure without a message falls back to the generic text.
    val text =
            if (result.isSuccess) {
                "Promo applied: ${result.getOrThrow()} days added to your subscription."
            } else {
                result.exceptionOrNull()?.message ?: "Could not redeem the promo code."
            }
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}
