/*
 * Cancels one scheduled renewal as a no-argument callback: saves a CANCELLED copy, refreshes the
 * shared list, then sets the status text.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.ScheduledRenewal

internal class CancelScheduleAction(
    private val item: ScheduledRenewal,
    private val localStore: LocalStore,
    private val scheduledList: MutableState<List<ScheduledRenewal>>,
    private val statusMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        localStore.saveScheduledRenewal(item.copy(status = "CANCELLED"))
        // Runs after the save so the refresh can see the cancelled status.
        refreshRescheduledTransactions(localStore, scheduledList)
        statusMessage.value = "Schedule cancelled"
    }
}
