/*
 * Cancels one renewal without deleting it: it saves a copy whose status is CANCELLED, reloads the
 * list state from the store, then reports success.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.ScheduledRenewal

internal class CancelRenewalAction(
    private val renewal: ScheduledRenewal,
    private val localStore: LocalStore,
    private val renewalsList: MutableState<List<ScheduledRenewal>>,
    private val statusMessage: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        val cancelled = renewal.copy(status = "CANCELLED")
        localStore.saveScheduledRenewal(cancelled)
        // The save must come before the refresh so that the reloaded list shows the new status.
        refreshRenewalsList(localStore, renewalsList)
        statusMessage.value = "Renewal cancelled"
    }
}
