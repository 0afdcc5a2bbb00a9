/*
 * Deletes one offer through the client, then passes the Boolean outcome to DeleteOfferResultAction
 * on the main thread. The UI state holders come in through the constructor and are only forwarded,
 * never read here. execute suspends, so callers must run it inside a coroutine.
 */
package com.telnotro.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.OffersClient
import com.telnotro.app.offline.FallbackSyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteOfferAction(
    private val offersClient: OffersClient,
    private val offer: OfferDto,
    private val context: Context,
    private val busyState: MutableState<Boolean>,
    private val offerToDeleteState: MutableState<OfferDto?>,
    private val statusMessageState: MutableState<String>,
    private val scope: CoroutineScope,
    private val offersListState: MutableState<List<OfferDto>>,
    private val loadingState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String>
) {
    suspend fun execute() {
        // The returned flag becomes the success value of the result action.
        val ok = offersClient.delete(offer.id, false)
        // Schedule the fallback sync worker; failures are ignored
        runCatching { FallbackSyncWorker.enqueue(context) }
        // Switching to Main keeps the state writes and the reload that the result action starts on
        // the UI thread.
        withContext(Dispatchers.Main) {
            DeleteOfferResultAction(
                ok,
                offersClient,
                busyState,
                offerToDeleteState,
                statusMessageState,
                scope,
                offersListState,
                loadingState,
                errorMessageState
            ).execute()
        }
    }
}
