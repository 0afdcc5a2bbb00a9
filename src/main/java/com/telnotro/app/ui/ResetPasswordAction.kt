/*
 * Submits the emailed code and a new password to the auth client. On success it returns the screen
 * to "login", clears the sent flag, the code and the password, and posts a confirmation through
 * the error state.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.AuthClient
import com.telnotro.app.offline.NetworkState

suspend fun resetPasswordAction(
    client: AuthClient,
    email: MutableState<String>,
    otp: MutableState<String>,
    password: MutableState<String>,
    mode: MutableState<String>,
    otpSent: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // Only the email is trimmed. The code and the password are sent exactly as typed, so any
    // spaces remain part of them.
    runCatching { client.resetPassword(email.value.trim(), otp.value, password.value) }
        .onSuccess { mode.value = "login"; otpSent.value = false; otp.value = ""; password.value = ""; error.value = "Password reset successfully. Please login." }
        .onFailure { error.value = NetworkState.friendly(it, "Password reset failed. Please try again.") }
    // Cleared after both success and failure.
    busy.value = false
}
