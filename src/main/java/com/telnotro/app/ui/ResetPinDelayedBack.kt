/*
 * Fits the suspend (CoroutineScope) -> Unit shape so it can run as a coroutine block; the scope is
 * unused.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Waits briefly, reports success on the main thread, then navigates back
internal class ResetPinDelayedBack(
    private val back: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val statusMessage: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        kotlinx.coroutines.delay(1000)
        withContext(Dispatchers.Main) {
            busy.value = false
            statusMessage.value = "PIN changed successfully."
            // The success message shows for 1.5 s before back() runs on Main, about 2.5 s after
            // invoke starts.
            kotlinx.coroutines.delay(1500)
            back()
        }
    }
}
