/*
 * Retries the selected, retryable rows among the visible transactions and reports progress through
 * shared state. In advanced mode, BulkRetry runs the rows and its started and skipped counts
 * become the totals. Otherwise, each row goes through retryExpressRow with a pause after it. At
 * the end, isRetryingAll is cleared, a summary shows for two seconds, and then selection mode and
 * the ids are reset.
 */
package com.telnotro.app.transactions

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.LiveTransactionDto
import com.telnotro.app.sim.SimLines

import kotlinx.coroutines.delay

suspend fun retryAllVisible(
    context: Context,
    visible: List<LiveTransactionDto>,
    viewModel: TransactionCenterViewModel,
    selectedIds: MutableState<Set<String>>,
    retryAllProgress: MutableState<String?>,
    isRetryingAll: MutableState<Boolean>,
    isSelectionMode: MutableState<Boolean>
) {
    // Looks up the USSD SIM subscription; the result is not used here.
    SimLines.subscriptionFor(context, LocalStore(context).loadSettings().ussdSim)

    // Only rows that are both selected and retryable are kept; selected ids missing from visible
    // are ignored.
    val rowsToRetry = visible.filter {
        selectedIds.value.contains(it.id) && BulkRetry.retryable(it)
    }

    var successCount = 0
    var failCount = 0

    // Advanced mode (Settings toggle): the selection is run one at a time through
    // BulkRetry. Otherwise each row is retried through the Express flow below.
    if (LocalStore(context).loadSettings().advancedMode) {
        val outcome = BulkRetry.runAdvanced(
            rowsToRetry,
            BulkRetry::advancedIdle,
            { row -> BulkRetry.startAdvancedFor(context, row) },
            { index, total, row ->
                retryAllProgress.value =
                    "Retrying ${index + 1} of $total (${row.customerPhone ?: ""}), one at a time"
            }
        )
        // Rows started count as successes and skipped rows as failures in the summary.
        successCount = outcome.started
        failCount = outcome.skipped
    } else rowsToRetry.forEachIndexed { index, row ->
        retryAllProgress.value = "Retrying ${index + 1} of ${rowsToRetry.size} (${row.customerPhone ?: ""})"
        // The offer code takes precedence, with the USSD code used when it is null.
        val code = row.offerCode ?: row.ussdCode
        val success = retryExpressRow(
            context,
            code,
            row.customerPhone,
            row.providerCode
        )
        if (success) successCount++ else failCount++
        delay(1000) // 1-second delay after each run
    }

    isRetryingAll.value = false
    // Settings are reloaded here, so the wording follows the setting at this moment.
    retryAllProgress.value =
        if (LocalStore(context).loadSettings().advancedMode)
            "Done: $successCount run one at a time, $failCount not started."
        else
            "Completed: $successCount succeeded, $failCount failed."
    viewModel.refresh()
    // Keeps the summary visible for two seconds before it is cleared.
    delay(2000)
    retryAllProgress.value = null
    isSelectionMode.value = false
    selectedIds.value = emptySet()
}
