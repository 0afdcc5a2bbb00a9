/*
 * Gives every Auto-Topup action one path: a single coroutine runs the work off the main thread,
 * puts any error text into the shared message state, and then reloads the page whether the action
 * succeeded or failed. The two other functions forward the same arguments unchanged, so both
 * callers behave exactly alike.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.data.LocalAutoTopup
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.AutoTopupClient
import com.telnotro.app.network.TopupPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs one Auto-Topup action: [block] on the IO dispatcher, its error (if any) into [message],
 * then the page reloaded ([load]) and shown on the main thread.
 */
internal fun runTopupAction(
    scope: CoroutineScope,
    message: MutableState<String>,
    store: LocalStore,
    topups: LocalAutoTopup,
    client: AutoTopupClient,
    page: MutableState<TopupPage?>,
    block: () -> Unit,
) {
    // The coroutine starts on Main so the writes to message and page happen on the main thread;
    // only the action and the reload move to IO.
    scope.launch(Dispatchers.Main) {
        // runCatching turns a thrown error into a value, so a failing action still goes on to the
        // message and the reload.
        val error = withContext(Dispatchers.IO) { runCatching { block() }.exceptionOrNull() }
        // No error clears the message, and an error with no message gets the fallback text. For
        // example, an error with the message "timeout" shows as "timeout".
        message.value = error?.let { it.message ?: "Could not complete this. Please try again." } ?: ""
        // The page is reloaded after failures too; load falls back to the sessions kept on this
        // phone when the server call fails.
        page.value = withContext(Dispatchers.IO) { load(store, topups, client) }
    }
}

/** [runTopupAction] under the name the Auto-Topup card uses. */
internal fun autoTopupScreenRun(
    scope: CoroutineScope,
    message: MutableState<String>,
    store: LocalStore,
    topups: LocalAutoTopup,
    client: AutoTopupClient,
    page: MutableState<TopupPage?>,
    block: () -> Unit,
) = runTopupAction(scope, message, store, topups, client, page, block)

/** [runTopupAction] under the name the offer picker uses. */
internal fun runAutoTopup(
    scope: CoroutineScope,
    message: MutableState<String>,
    store: LocalStore,
    topups: LocalAutoTopup,
    client: AutoTopupClient,
    page: MutableState<TopupPage?>,
    block: () -> Unit,
) = runTopupAction(scope, message, store, topups, client, page, block)
