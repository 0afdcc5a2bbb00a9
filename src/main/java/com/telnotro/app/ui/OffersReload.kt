/*
 * Holds an already fetched offer list and, when run is called, writes it into the shared offers
 * state.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.OfferDto

private class OffersReload(
    private val offers: MutableState<List<OfferDto>>,
    private val res: List<OfferDto>,
) {
    suspend fun run() {
        offers.value = res
    }
}
