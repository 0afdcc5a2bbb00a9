/*
 * Syncs one offer by its masterOfferId on the IO dispatcher, then switches to Main to report the
 * result and reload the offers. On success it sets a status naming the offer and clears the error.
 * On failure it clears the status and shows the client's lastError, or a fixed text when lastError
 * is null.
 */
package com.telnotro.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.telnotro.app.network.SmartOfferDto
import com.telnotro.app.network.SmartOffersClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SmartOffersSyncAction(
    private val scope: CoroutineScope,
    private val client: SmartOffersClient,
    private val offer: SmartOfferDto,
    private val statusMessage: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val context: Context,
    private val online: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val offersList: MutableState<List<SmartOfferDto>>
) : Function0<Unit> {
    override fun invoke() {
        scope.launch(Dispatchers.IO) {
            val synced = client.sync(offer.masterOfferId)
            // The shared Compose state is written from the Main dispatcher.
            withContext(Dispatchers.Main) {
                if (synced) {
                    statusMessage.value = "Successfully synced ${offer.name}"
                    errorMessage.value = ""
                } else {
                    statusMessage.value = ""
                    errorMessage.value = client.lastError ?: "Sync failed"
                }
                // The reload runs after both outcomes, so the list refreshes even when the sync
                // failed.
                loadSmartOffers(context, scope, online, loading, errorMessage, client, offersList, statusMessage, true)
            }
        }
    }

}
