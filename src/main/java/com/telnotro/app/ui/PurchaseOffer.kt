package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.data.LocalAutoTopup
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.AutoTopupClient
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.TopupPage
import com.telnotro.app.network.TopupSession
import kotlinx.coroutines.CoroutineScope

/**
 * Chooses [dto] for [session]: closes the picker, then picks the offer on the phone for a local
 * session or through [client] for a server one, and reloads the page.
 */
internal fun purchaseOffer(
    picking: MutableState<TopupSession?>,
    session: TopupSession,
    topup: LocalAutoTopup,
    dto: OfferDto,
    client: AutoTopupClient,
    scope: CoroutineScope,
    page: MutableState<TopupPage?>,
    store: LocalStore,
    message: MutableState<String>,
) {
    picking.value = null
    runTopupAction(scope, message, store, topup, client, page) {
        if (isLocal(topup, session.id)) topup.chooseOffer(session.id, dto) else client.chooseOffer(session.id, dto.id)
    }
}
