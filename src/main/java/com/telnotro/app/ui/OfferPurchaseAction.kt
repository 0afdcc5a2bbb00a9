/*
 * Wraps an offer purchase as a no-argument action that can be stored and invoked later; each
 * invocation forwards the picking state, session, local topups, offer, client, scope, page, store
 * and message to purchaseOffer.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState

import com.telnotro.app.data.LocalAutoTopup
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.AutoTopupClient
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.TopupPage
import com.telnotro.app.network.TopupSession

import kotlinx.coroutines.CoroutineScope

class OfferPurchaseAction(
    private val picking: MutableState<TopupSession?>,
    private val session: TopupSession,
    private val topup: LocalAutoTopup,
    private val dto: OfferDto,
    private val client: AutoTopupClient,
    private val scope: CoroutineScope,
    private val page: MutableState<TopupPage?>,
    private val store: LocalStore,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The MutableState holders themselves are passed, not their current values, so
        // purchaseOffer sees the state as it is when the action runs, not as it was at
        // construction.
        purchaseOffer(
            picking, session, topup, dto, client, scope,
            page, store, message
        )
    }
}
