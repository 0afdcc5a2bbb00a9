/*
 * Shows a long toast saying no tokens remain and asking the user to buy more.
 */
package com.telnotro.app.transactions

import android.content.Context
import android.widget.Toast

internal suspend fun showNoTokensToast(context: Context) {
    Toast.makeText(context, "No tokens left. Buy tokens to keep processing USSD.", Toast.LENGTH_LONG).show()
}
