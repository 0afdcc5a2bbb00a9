/*
 * Records the outcome of a retry in Compose state, shows it in a toast, then signals completion.
 */
package com.telnotro.app.transactions

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun applyRetryResult(
    err: String?,
    context: Context,
    onActionCompleted: () -> Unit,
    isRetrying: MutableState<Boolean>,
    attemptCount: MutableState<Int>,
    responseHistory: MutableState<List<String>>
) {
    isRetrying.value = false
    attemptCount.value = attemptCount.value + 1
    // When err is null, the history gets a note that the session will report the result, not an
    // error message.
    responseHistory.value = responseHistory.value + (err ?: "Retry started in Advanced Mode; result will be reported by the session.")
    Toast.makeText(context, err ?: "Retry started (Advanced Mode)", Toast.LENGTH_LONG).show()
    onActionCompleted()
}
