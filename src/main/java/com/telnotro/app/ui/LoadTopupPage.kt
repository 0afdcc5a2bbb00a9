package com.telnotro.app.ui

import com.telnotro.app.data.LocalAutoTopup
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.AutoTopupClient
import com.telnotro.app.network.TopupPage

/**
 * Loads the topup page.
 *
 * @param store    local store
 * @param topups   local auto-topup data
 * @param client   auto-topup network client
 * @return the loaded topup page
 */
internal fun loadTopupPage(
    store: LocalStore,
    topups: LocalAutoTopup,
    client: AutoTopupClient,
): TopupPage = load(store, topups, client)
