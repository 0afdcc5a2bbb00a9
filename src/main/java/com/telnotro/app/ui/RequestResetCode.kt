/*
 * Asks the server for a password reset code for the trimmed email, and records either that the
 * code was sent or a readable error.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.AuthClient
import com.telnotro.app.offline.NetworkState

internal suspend fun requestResetCode(
    client: AuthClient,
    email: MutableState<String>,
    otpSent: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching { client.forgotRequestOtp(email.value.trim()) }
        .onSuccess { otpSent.value = true }
        .onFailure { error.value = NetworkState.friendly(it, "Could not send the reset code. Please try again.") }
    // Busy is cleared on success and failure alike.
    busy.value = false
}
