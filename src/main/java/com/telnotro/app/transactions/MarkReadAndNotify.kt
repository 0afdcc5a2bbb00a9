/*
 * Marks a transaction read and successful in Compose state, shows a toast and signals completion.
 */
package com.telnotro.app.transactions

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun markReadAndNotify(
    context: Context,
    onActionCompleted: () -> Unit,
    readStatus: MutableState<Boolean>,
    currentStatus: MutableState<String>,
    retryStatus: MutableState<String>
) {
    readStatus.value = true
    currentStatus.value = "SUCCESSFUL"
    retryStatus.value = "SUCCESSFUL"
    // It changes UI state and shows a toast, so its caller runs it on the main dispatcher.
    Toast.makeText(context, "Marked as read: transaction is now successful", Toast.LENGTH_SHORT).show()
    onActionCompleted()
}
