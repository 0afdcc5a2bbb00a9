/*
 * Saves a copy of the action with the new enabled flag through LocalStore, then passes the store
 * and the shared list to refreshAutoReplies.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.AutoReplyAction

internal class AutoRepliesToggle(
    private val action: AutoReplyAction,
    private val localStore: LocalStore,
    private val actionsList: MutableState<List<AutoReplyAction>>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        val updated = action.copy(enabled = enabled);
        localStore.saveAutoReplyAction(updated);
        refreshAutoReplies(localStore, actionsList)
    }
}
