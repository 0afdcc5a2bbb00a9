/*
 * Lets the owner mark a transaction successful once a permission or token check passes. The UI is
 * updated on the main thread first; then the choice is stored, reported by provider code and sent
 * out as a change event.
 */
package com.telnotro.app.transactions

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.TokenRefresh
import com.telnotro.app.network.LiveTransactionDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun markSuccessfulByOwner(
    localStore: LocalStore,
    transaction: LiveTransactionDto,
    context: Context,
    onActionCompleted: () -> Unit,
    readStatus: MutableState<Boolean>,
    currentStatus: MutableState<String>,
    retryStatus: MutableState<String>
) {
    // The action is blocked only when both checks fail; passing either one is enough to go on.
    if (!localStore.mayMarkSuccessful(transaction.providerCode) &&
        !TokenRefresh.canProcess(context, localStore)
    ) {
        withContext(Dispatchers.Main) { showNoTokensToast(context) }
        return
    }
    withContext(Dispatchers.Main) {
        markReadAndNotify(context, onActionCompleted, readStatus, currentStatus, retryStatus)
    }
    localStore.markOwnerSuccessful(transaction.providerCode)
    ResultReporter.reportByCode(context, transaction.providerCode, "SUCCESSFUL", "Marked successful by you.")
    TransactionEvents.notifyChanged()
}
