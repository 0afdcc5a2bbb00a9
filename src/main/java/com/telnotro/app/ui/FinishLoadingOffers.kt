package com.telnotro.app.ui

import androidx.compose.runtime.MutableState

import com.telnotro.app.network.OfferDto

/**
 * Applies a fetched offers [res] list into [offersList] and clears [loading].
 */
internal fun finishLoadingOffers(
    res: List<OfferDto>,
    offersList: MutableState<List<OfferDto>>,
    loading: MutableState<Boolean>,
) {
    // The list is set before loading clears; an empty res still ends loading.
    offersList.value = res
    loading.value = false
}
