/*
 * Renders one offer as a tappable row in a lazy list: the offer name, a grey price-and-validity
 * line, then a divider. On a tap it reads the current chain and tab, builds a ChainOffer from the
 * selected item and passes the longer list to saveOffers, along with the config store, context,
 * scope, client and pending state.
 */
package com.telnotro.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.FallbackConfigStore
import com.telnotro.app.network.ChainOffer
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.UssdChainClient
import kotlinx.coroutines.CoroutineScope

/** One pickable offer row; tapping it appends the offer to the chain and saves it. */
@Composable
internal fun LazyItemScope.ChainOfferItem(items: List<OfferDto>, index: Int, configs: FallbackConfigStore, offer: OfferDto, context: Context, scope: CoroutineScope, chainClient: UssdChainClient, picking: MutableState<Boolean>, chain: MutableState<List<ChainOffer>>, tab: MutableState<String>, pending: MutableState<Boolean>) {
    // index must lie within items, or the lookup throws IndexOutOfBoundsException.
    val choice = items[index]
    // The modifier order matters here: fillMaxWidth and clickable come before padding, so the full
    // row width and its vertical padding all respond to taps.
    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                picking.value = false
                                // The chain.value + ChainOffer(...) call makes a new list with the
                                // new offer at the end and leaves the current chain.value list
                                // unchanged. Both chain and tab are read when the row is tapped,
                                // not when it is composed, so category uses whatever tab is
                                // selected at tap time.
                                saveOffers(
                                    configs,
                                    offer,
                                    context,
                                    chain,
                                    pending,
                                    scope,
                                    chainClient,
                                    chain.value + ChainOffer(
                                        offerId = choice.id,
                                        name = choice.name,
                                        price = choice.price,
                                        product = choice.product,
                                        validity = choice.validity,
                                        active = choice.active,
                                        ussdCode = choice.executableCode,
                                        dialingSim = choice.dialingSim,
                                        category = tab.value,
                                    ),
                                )
                            }
                            .padding(vertical = 8.dp)
                    ) {
                        Text(choice.name, style = MaterialTheme.typography.bodyLarge)
                        // This line formats the price and validity; for example, a price of 50 and
                        // a validity of 7 days shows as "KSh 50 • 7 days".
                        Text(
                            "KSh ${choice.price} • ${choice.validity}",
                            color = Color.Gray,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The divider is emitted after the Column, so it follows every row, including
                    // the last one.
                    HorizontalDivider()
}
