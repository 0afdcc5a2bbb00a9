/*
 * Deletes a renewal by id, reloads the list state from the store and reports the removal.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.ScheduledRenewal

internal class RemoveRenewalAction(
    private val localStore: LocalStore,
    private val renewal: ScheduledRenewal,
    private val renewalsList: MutableState<List<ScheduledRenewal>>,
    private val statusMessage: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // Deleting before the refresh means the reloaded list no longer holds this renewal.
        localStore.deleteScheduledRenewal(renewal.id)
        refreshRenewalsList(localStore, renewalsList)
        statusMessage.value = "Renewal removed"
    }
}
