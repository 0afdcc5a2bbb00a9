/*
 * Shows the offers that can still be added to a chain, grouped under one header per normalized
 * product, or a gray notice when none remain. It keeps no state of its own: the shared chain, tab,
 * picking and pending states, along with the store, client and scope, pass straight through to
 * each ChainOfferItem.
 */
package com.telnotro.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.FallbackConfigStore
import com.telnotro.app.network.ChainOffer
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.OfferSync
import com.telnotro.app.network.UssdChainClient
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ActionsChainOffersContent(
    choices: List<OfferDto>,
    configs: FallbackConfigStore,
    offer: OfferDto,
    context: Context,
    scope: CoroutineScope,
    chainClient: UssdChainClient,
    picking: MutableState<Boolean>,
    chain: MutableState<List<ChainOffer>>,
    tab: MutableState<String>,
    pending: MutableState<Boolean>,
) {
    if (choices.isEmpty()) {
        Text("Every other offer is already in this list, or you have no other offers yet.", color = Color.Gray)
    } else {
        // Groups the offers by normalized product, in first-seen order.
        val byCategory = choices.groupBy { OfferSync.normalizeProduct(it.product) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            byCategory.forEach { (category, inCategory) ->
                item { ChainGroupHeader(category) }
                // Keys are offer ids across the whole column, so ids must be unique among all
                // choices, not only within one category. Each row gets its category list and index
                // rather than the offer itself.
                itemsIndexed(inCategory, key = { _, it -> it.id }) { index, _ ->
                    ChainOfferItem(inCategory, index, configs, offer, context, scope, chainClient, picking, chain, tab, pending)
                }
            }
        }
    }
}
