/*
 * Serves as an on/off callback that saves the sender with the given enabled flag, reloads the
 * shared list, then reports the change.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.AuthorizedSender

internal class AuthorizedSenderToggle(
    private val localStore: LocalStore,
    private val sender: AuthorizedSender,
    private val sendersList: MutableState<List<AuthorizedSender>>,
    private val statusMessage: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        localStore.saveAuthorizedSender(sender.copy(enabled = enabled))
        // Reload after saving so the list shows the stored flag.
        refreshAuthorizedSenders(localStore, sendersList)
        statusMessage.value = sender.name + if (enabled) " enabled" else " disabled"
    }
}
