/*
 * Completes a sign-up by sending email, code, password, names and phone to the server; on success
 * it switches mode and clears the error, otherwise it stores a readable error.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.AuthClient
import com.telnotro.app.offline.NetworkState

internal suspend fun submitRegistration(
    client: AuthClient,
    email: MutableState<String>,
    otp: MutableState<String>,
    password: MutableState<String>,
    firstName: MutableState<String>,
    secondName: MutableState<String>,
    phone: MutableState<String>,
    mode: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Email, names and phone are trimmed; the code and password are sent as typed.
    runCatching { client.completeRegistration(email.value.trim(), otp.value, password.value, firstName.value.trim(), secondName.value.trim(), phone.value.trim()) }
        .onSuccess {
            mode.value = "success"
            error.value = ""
        }
        .onFailure { error.value = NetworkState.friendly(it, "Something went wrong. Please try again.") }
    busy.value = false
}
