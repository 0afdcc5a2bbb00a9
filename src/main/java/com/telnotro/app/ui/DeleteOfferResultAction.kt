/*
 * Applies the outcome of a delete to screen state. Both outcomes clear the busy flag and the
 * pending offer. Success then sets a status message and reloads the list, and failure sets an
 * error message.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.OffersClient
import kotlinx.coroutines.CoroutineScope

class DeleteOfferResultAction(
    private val success: Boolean,
    private val offersClient: OffersClient,
    private val busyState: MutableState<Boolean>,
    private val offerToDeleteState: MutableState<OfferDto?>,
    private val statusMessageState: MutableState<String>,
    private val scope: CoroutineScope,
    private val offersListState: MutableState<List<OfferDto>>,
    private val loadingState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String>
) {
    fun execute() {
        busyState.value = false
        offerToDeleteState.value = null
        if (success) {
            statusMessageState.value = "Offer deleted successfully"
            // The list is refreshed through loadOffers in the given scope rather than edited
            // locally.
            loadOffers(
                scope,
                offersClient,
                offersListState,
                loadingState
            )
        } else {
            val err = offersClient.lastError
            // A null lastError yields "Failed to delete offer: unknown error".
            errorMessageState.value = "Failed to delete offer: ${err ?: "unknown error"}"
        }
    }
}
