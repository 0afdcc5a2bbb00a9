package com.telnotro.app.engage

import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.ScheduledRenewal

/**
 * The scheduled renewals as My Schedule reads and writes them: the renewal list kept by
 * [LocalStore], engage entries included.
 */
object EngageStorage {

    /** All scheduled renewals, in stored order. */
    fun loadScheduledRenewals(store: LocalStore): List<ScheduledRenewal> = store.loadScheduledRenewals()

    /** Replaces the stored renewal list with [renewals]. */
    fun saveScheduledRenewals(store: LocalStore, renewals: List<ScheduledRenewal>) {
        store.saveScheduledRenewals(renewals)
    }
}
