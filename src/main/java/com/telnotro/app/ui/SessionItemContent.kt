/*
 * Renders the item at a given index as an unselected SessionCard. PickSessionAction gets the
 * shared picking state, and CancelSessionRunner gets the scope, client, stores and the message and
 * page states.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.telnotro.app.data.LocalAutoTopup
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.AutoTopupClient
import com.telnotro.app.network.TopupPage
import com.telnotro.app.network.TopupSession

import kotlinx.coroutines.CoroutineScope

internal class SessionItemContent(
    private val items: List<TopupSession>,
    private val scope: CoroutineScope,
    private val client: AutoTopupClient,
    private val store: LocalStore,
    private val topups: LocalAutoTopup,
    private val picking: MutableState<TopupSession?>,
    private val message: MutableState<String>,
    private val page: MutableState<TopupPage?>,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val session = items[index]
        val selected = false
        // Keyed only on session, so this action is rebuilt only when the item at this index
        // changes.
        val onPick = remember(session) { PickSessionAction(session, picking) }
        // The message and page states are not keys, so new state objects would not rebuild this
        // runner.
        val onConfirm = remember(scope, client, store, topups, session) {
            CancelSessionRunner(session, topups, client, scope, message, store, page)
        }
        SessionCard(session, selected, onPick, onConfirm)
    }
}
