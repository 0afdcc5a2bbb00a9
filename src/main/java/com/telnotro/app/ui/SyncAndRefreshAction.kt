/*
 * Copies a fallback config's offers and pending flag into the given Compose state holders.
 */
package com.telnotro.app.ui

import com.telnotro.app.data.FallbackConfig
import com.telnotro.app.network.ChainOffer

private class SyncAndRefreshAction(
    private val cfg: FallbackConfig?,
    private val chainState: androidx.compose.runtime.MutableState<List<ChainOffer>>,
    private val pendingState: androidx.compose.runtime.MutableState<Boolean>
) {
    fun run() {
        cfg?.let { chainState.value = it.offers }
        // With a null config the offers stay unchanged, but pending becomes false.
        pendingState.value = cfg?.pending == true
    }
}
