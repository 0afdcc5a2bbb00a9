package com.telnotro.app.ui

import com.telnotro.app.data.LocalStore
import com.telnotro.app.transactions.RetryCountdown

/** Waiting times of the scheduled renewals from [RetryCountdown], or an empty map on failure. */
internal fun renewalCountdown(store: LocalStore): Map<String, Long> = runCatching {
    // A load or countdown failure returns the same empty map as having no renewals.
    RetryCountdown.waiting(store.loadScheduledRenewals())
}.getOrDefault(emptyMap())
