/*
 * Turns the reset-code HTTP Response into screen state; the scope argument is unused.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import okhttp3.Response

// Applies the outcome of the reset-code request on the main thread
internal class ResetPinSendResult(
    private val resp: Response,
    private val busy: MutableState<Boolean>,
    private val statusMessage: MutableState<String>,
    private val step: MutableState<String>,
    private val errorMessage: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Cleared before branching, so both outcomes end the busy state.
        busy.value = false
        if (resp.isSuccessful) {
            statusMessage.value = "Verification code sent to your email."
            step.value = "verify"
        } else {
            // On a non-2xx response step and statusMessage stay unchanged, so the user remains on
            // the current step.
            errorMessage.value = "Failed to send reset code. Email may not exist."
        }
    }
}
