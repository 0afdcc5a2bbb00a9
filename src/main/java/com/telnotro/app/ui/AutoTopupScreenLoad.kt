/*
 * Builds the Auto-Topup page by fetching the server's raw page and parsing it. The raw text is
 * cached only after the parse succeeds, and the sessions kept on this phone are merged in. Callers
 * always get a page back, even when the server cannot be reached.
 */
package com.telnotro.app.ui

import com.telnotro.app.data.LocalAutoTopup
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.AutoTopupClient
import com.telnotro.app.network.TopupPage

/**
 * The Auto-Topup page: the server's page, cached in [store] for the top-up runner, with the
 * sessions held only on this phone folded in; without the server, the local sessions alone.
 */
internal fun load(store: LocalStore, topups: LocalAutoTopup, client: AutoTopupClient): TopupPage {
    // A failed fetch, parse or cache write all turn into null here instead of being thrown.
    val server = runCatching {
        val raw = client.pageRaw()
        // also runs only after parse returns, so a response that does not parse is never cached.
        TopupPage.parse(raw).also { store.cacheTopupPage(raw) }
    }.getOrNull()
    // topups.page gets null whenever the server step failed, and it then builds the page from
    // local sessions alone.
    return topups.page(server)
}

/** [load] under the name the screen's first load uses. */
internal fun autoTopupScreenLoad(store: LocalStore, topups: LocalAutoTopup, client: AutoTopupClient): TopupPage =
    load(store, topups, client)
