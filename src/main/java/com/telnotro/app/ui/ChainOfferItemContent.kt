/*
 * Renders one chain offer as a card inside a lazy list: invoke looks up the offer at the given
 * index and shows its name, price, USSD code and an inactive marker. Tapping the card writes the
 * offer into the shared editing state. The send button rewrites the shared chain list, raises the
 * pending flag and hands the offer to launchChainPurchase with a lambda that lowers the flag.
 * Every change goes through MutableState holders passed in from outside, so the caller sees each
 * update.
 */
package com.telnotro.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.FallbackConfigStore
import com.telnotro.app.network.ChainOffer
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.UssdChainClient
import kotlinx.coroutines.CoroutineScope

/**
 * One chain offer shown as a card; tapping the card selects the offer for
 * editing, the icon button acts on it.
 */
private class ChainOfferItemContent(
    private val items: List<ChainOffer>,
    private val editing: MutableState<ChainOffer?>,
    private val configs: FallbackConfigStore,
    private val offerDto: OfferDto,
    private val context: Context,
    private val scope: CoroutineScope,
    private val chainClient: UssdChainClient,
    private val chain: MutableState<List<ChainOffer>>,
    private val pending: MutableState<Boolean>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items' bounds, or this lookup throws IndexOutOfBoundsException.
        val item = items[index]
        Card(
            modifier = Modifier.fillMaxWidth().clickable { editing.value = item },
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all the width the icon button leaves, which
                // pushes the button to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(item.name, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "KSh ${item.price} • ${item.ussdCode}",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray,
                    )
                    // Inactive offers stay listed and clickable; this label is the only thing that
                    // marks them.
                    if (!item.active) {
                        Text("Inactive", style = MaterialTheme.typography.labelSmall, color = Color(0xFFB26A00))
                    }
                }
                // Each chain entry whose ussdCode equals offerDto.executableCode is swapped for
                // this item, and the others are kept. For example, [A(*1#), B(*2#)] with
                // executableCode *2# becomes [A, item]. A new list is assigned even when nothing
                // matches.
                IconButton(
                    onClick = {
                        chain.value = chain.value.map { current ->
                            if (current.ussdCode == offerDto.executableCode) item else current
                        }
                        pending.value = true
                        scope.launchChainPurchase(context, item, "KSh 0.00", chainClient) {
                            // In this class, pending is cleared only by this lambda, so it stays
                            // true until launchChainPurchase invokes it.
                            pending.value = false
                        }
                    },
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Buy via chain")
                }
            }
        }
    }
}
