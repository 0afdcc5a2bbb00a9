/*
 * Callback that removes one entry from the chain. It hands the shortened list, along with the
 * store, offer, context, pending flag, scope and client, to saveOffers.
 */
package com.telnotro.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnotro.app.data.FallbackConfigStore
import com.telnotro.app.network.ChainOffer
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.UssdChainClient
import kotlinx.coroutines.CoroutineScope

internal class ChainOfferRemoveAction(
    private val chain: MutableState<List<ChainOffer>>,
    private val item: ChainOffer,
    private val configs: FallbackConfigStore,
    private val offer: OfferDto,
    private val context: Context,
    private val pending: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val chainClient: UssdChainClient,
) : Function0<Unit> {
    override fun invoke() {
        // Entries match on both offerId and category, so the same offer under another category
        // stays, and every matching duplicate is dropped.
        saveOffers(configs, offer, context, chain, pending, scope, chainClient, chain.value.filterNot { entry -> entry.offerId == item.offerId && entry.category == item.category })
    }
}
