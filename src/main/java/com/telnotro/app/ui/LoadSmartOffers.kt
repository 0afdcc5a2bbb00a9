package com.telnotro.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnotro.app.network.SmartOfferDto
import com.telnotro.app.network.SmartOffersClient
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the Smart Offers list from [SmartOffersClient.available]. A connection failure marks the
 * screen offline (and keeps the list); any other failure shows its message. Status and error are
 * cleared first unless [keepMessages] is set (a reload right after an action keeps its message).
 * [context] is the screen's context, kept for the callers' shape.
 */
internal fun loadSmartOffers(
    @Suppress("UNUSED_PARAMETER") context: Context,
    scope: CoroutineScope,
    online: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    client: SmartOffersClient,
    offersList: MutableState<List<SmartOfferDto>>,
    statusMessage: MutableState<String>,
    keepMessages: Boolean = false,
) {
    loading.value = true
    if (!keepMessages) {
        statusMessage.value = ""
        errorMessage.value = ""
    }
    scope.launch(Dispatchers.IO) {
        val res = runCatching { client.available() }
        withContext(Dispatchers.Main) {
            res.onSuccess {
                offersList.value = it
                online.value = true
            }.onFailure {
                if (it is IOException) online.value = false
                else errorMessage.value = it.message ?: "Could not load Smart Offers. Please try again."
            }
            loading.value = false
        }
    }
}
