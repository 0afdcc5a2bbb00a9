/*
 * Module-internal suspend entry point that loads the auto top-up page by delegating unchanged to
 * autoTopupScreenLoad.
 */
package com.telnotro.app.ui

import com.telnotro.app.data.LocalAutoTopup
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.AutoTopupClient
import com.telnotro.app.network.TopupPage

internal suspend fun loadAutoTopupPage(
    store: LocalStore,
    topups: LocalAutoTopup,
    client: AutoTopupClient,
): TopupPage = autoTopupScreenLoad(store, topups, client)
