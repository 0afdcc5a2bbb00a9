/*
 * Supplies the four selection actions of the transaction center's overflow menu as dropdown items
 * inside the caller's column. Every item first closes the menu through showOverflowState, then
 * changes selection state that the caller owns and passes in as MutableState. Retrying works on an
 * IO coroutine, counts outcomes in one of two modes chosen by the advancedMode setting, and then
 * returns to the main thread to clear the selection, refresh the view model and show a toast.
 */
package com.telnotro.app.transactions

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.LiveTransactionDto
import com.telnotro.app.sim.SimLines
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
internal fun ColumnScope.TransactionCenterOverflowMenu(
    visible: List<LiveTransactionDto>,
    scope: CoroutineScope,
    context: Context,
    viewModel: TransactionCenterViewModel,
    showOverflowState: MutableState<Boolean>,
    selectedIdsState: MutableState<Set<String>>,
    isRetryingAllState: MutableState<Boolean>,
    isSelectionModeState: MutableState<Boolean>,
    showDeleteConfirmState: MutableState<Boolean>,
) {
    // These delegates read and write the caller's states, so changes here recompose the screen
    // that holds them.
    var showOverflow by showOverflowState
    var selectedIds by selectedIdsState
    var isRetryingAll by isRetryingAllState
    var isSelectionMode by isSelectionModeState
    var showDeleteConfirm by showDeleteConfirmState

    DropdownMenuItem(
        text = { Text("Select all visible") },
        onClick = {
            showOverflow = false
            selectedIds = visible.map { it.id }.toSet()
        },
    )
    DropdownMenuItem(
        text = { Text("Retry selected") },
        enabled = selectedIds.isNotEmpty() && !isRetryingAll,
        onClick = {
            showOverflow = false
            isRetryingAll = true
            scope.launch(Dispatchers.IO) {
                val store = LocalStore(context)
                val settings = store.loadSettings()
                SimLines.subscriptionFor(context, settings.ussdSim)
                val toRetry =
                    visible.filter { it.id in selectedIds && BulkRetry.retryable(it) }
                var ok = 0
                var fail = 0
                if (LocalStore(context).loadSettings().advancedMode) {
                    // In advanced mode, started rows count as ok and skipped rows count as fail.
                    val out = BulkRetry.runAdvanced(toRetry,
                        isIdle = { BulkRetry.advancedIdle() },
                        start = { BulkRetry.startAdvancedFor(context, it) })
                    ok = out.started
                    fail = out.skipped
                } else {
                    for (dto in toRetry) {
                        val succeeded = retryExpressRow(
                            context = context,
                            expressCode = dto.offerCode ?: dto.ussdCode,
                            customerPhone = dto.customerPhone,
                            providerCode = dto.providerCode)
                        // For example, three rows where two succeed give ok = 2 and fail = 1,
                        // shown as "Retried: 2 succeeded, 1 failed".
                        if (succeeded) ok++ else fail++
                    }
                }
                // Compose state, the refresh and the toast run on the main thread after all
                // retries finish.
                withContext(Dispatchers.Main) {
                    isRetryingAll = false
                    isSelectionMode = false
                    selectedIds = emptySet()
                    viewModel.refresh()
                    val msg = if (LocalStore(context).loadSettings().advancedMode)
                        "Retried one at a time: $ok run, $fail not started"
                    else
                        "Retried: $ok succeeded, $fail failed"
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            }
        },
    )
    DropdownMenuItem(
        text = { Text("Delete selected") },
        enabled = selectedIds.isNotEmpty(),
        onClick = {
            showOverflow = false
            showDeleteConfirm = true
        },
    )
    DropdownMenuItem(
        text = { Text("Cancel selection") },
        onClick = {
            showOverflow = false
            isSelectionMode = false
            selectedIds = emptySet()
        },
    )
}
