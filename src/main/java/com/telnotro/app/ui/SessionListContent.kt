/*
 * Shows one button for each offer on a session, or a notice with the session's original amount
 * when there are no offers. Clicking a button clears the picking state. It then passes
 * runAutoTopup a block that chooses that offer for the session.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.telnotro.app.data.LocalAutoTopup
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.AutoTopupClient
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.TopupPage
import com.telnotro.app.network.TopupSession

import kotlinx.coroutines.CoroutineScope

internal class SessionListContent(
    private val offers: List<OfferDto>,
    private val session: TopupSession,
    private val scope: CoroutineScope,
    private val client: AutoTopupClient,
    private val store: LocalStore,
    private val topup: LocalAutoTopup,
    private val picking: MutableState<TopupSession?>,
    private val message: MutableState<String>,
    private val page: MutableState<TopupPage?>,
) {
    @Composable
    fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // When offers is empty, only the notice is shown, because the loop below runs zero
            // times.
            if (offers.isEmpty()) {
                Text("No active offer costs more than KSh ${session.originalAmount}.", color = Palette.sub)
            }
            for (offer in offers) {
                // Keyed per offer, so each button keeps its own handler; picking, message and page
                // are not keys.
                val onClick = remember(scope, client, store, topup, session, offer) {
                    {
                        // Set before runAutoTopup is called, so the picking state is cleared
                        // whatever the block later does.
                        picking.value = null
                        runAutoTopup(scope, message, store, topup, client, page) {
                            // Locally tracked sessions pick the offer on the device, others through the client.
                            if (isLocal(topup, session.id)) {
                                topup.chooseOffer(session.id, offer)
                            } else {
                                client.chooseOffer(session.id, offer.id)
                            }
                        }
                    }
                }
                TextButton(onClick = onClick) {
                    OfferLabel(offer)(this)
                }
            }
        }
    }
}
