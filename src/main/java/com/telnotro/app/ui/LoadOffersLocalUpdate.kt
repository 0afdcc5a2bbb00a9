/*
 * Replaces the shown offer list with localNow and then clears the loading flag, the same writes
 * LoadOffersRemoteUpdate makes.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.OfferDto

class LoadOffersLocalUpdate(
    private val localNow: List<OfferDto>,
    private val offersListState: MutableState<List<OfferDto>>,
    private val loadingState: MutableState<Boolean>
) {
    fun execute() {
        offersListState.value = localNow
        loadingState.value = false
    }
}
