package com.telnotro.app.ui

import androidx.compose.runtime.MutableState

import com.telnotro.app.data.LocalAutoTopup
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.AutoTopupClient
import com.telnotro.app.network.TopupPage
import com.telnotro.app.network.TopupSession

import kotlinx.coroutines.CoroutineScope

/**
 * The cancel logic lives in CancelSessionAction. This class only hands it to runTopupAction,
 * together with scope, message, store, topups, client and page.
 */
internal class CancelSessionRunner(
    private val session: TopupSession,
    private val topups: LocalAutoTopup,
    private val client: AutoTopupClient,
    private val scope: CoroutineScope,
    private val message: MutableState<String>,
    private val store: LocalStore,
    private val page: MutableState<TopupPage?>
) : () -> Unit {

    override fun invoke() {
        runTopupAction(
            scope = scope,
            message = message,
            store = store,
            topups = topups,
            client = client,
            page = page,
            block = CancelSessionAction(session, topups, client)
        )
    }
}
