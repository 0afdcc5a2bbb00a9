/*
 * Fills the offers list in two stages, first from the local cache and then from the server. Both
 * results are applied on the main thread through update objects that take the list and loading
 * states. If the fetch fails, the list falls back to the local snapshot taken before it.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.OffersClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the Offers list: the local cache shows at once, then [OffersClient.list] (which also
 * pushes queued saves and deletes) replaces it. A failed fetch keeps the local list.
 */
internal fun loadOffers(
    scope: CoroutineScope,
    offersClient: OffersClient,
    offersList: MutableState<List<OfferDto>>,
    loading: MutableState<Boolean>,
) {
    // loading is set on the caller's thread before the launch, so the spinner shows at once.
    loading.value = true
    scope.launch(Dispatchers.IO) {
        val localNow = offersClient.listLocal()
        withContext(Dispatchers.Main) {
            // Keep the spinner while the cache is empty and the server has not answered.
            if (localNow.isNotEmpty()) LoadOffersLocalUpdate(localNow, offersList, loading).execute()
        }
        // runCatching keeps a network or server failure from escaping the coroutine and turns it
        // into a result.
        val res = runCatching { offersClient.list() }
        withContext(Dispatchers.Main) {
            // On success the server's list replaces the cached one. On failure,
            // finishLoadingOffers gets the cache snapshot taken before the fetch.
            res.onSuccess { LoadOffersRemoteUpdate(it, offersList, loading).execute() }
                .onFailure { finishLoadingOffers(localNow, offersList, loading) }
        }
    }
}
