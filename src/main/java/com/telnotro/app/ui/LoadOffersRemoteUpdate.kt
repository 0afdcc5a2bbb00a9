/*
 * Replaces the shown offer list with res and then clears the loading flag, the same writes
 * LoadOffersLocalUpdate makes.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.OfferDto

class LoadOffersRemoteUpdate(
    private val res: List<OfferDto>,
    private val offersListState: MutableState<List<OfferDto>>,
    private val loadingState: MutableState<Boolean>
) {
    fun execute() {
        offersListState.value = res
        loadingState.value = false
    }
}
