/*
 * Asks the auth client to send a registration one-time code using the four trimmed form fields. It
 * then writes the outcome into shared Compose state: on success it marks the code as sent,
 * switches the mode to "verify_register" and clears the error. On failure it stores a friendly
 * message.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.AuthClient
import com.telnotro.app.offline.NetworkState

suspend fun requestRegistrationOtpAction(
    client: AuthClient,
    email: MutableState<String>,
    phone: MutableState<String>,
    firstName: MutableState<String>,
    secondName: MutableState<String>,
    otpSent: MutableState<Boolean>,
    mode: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    runCatching { client.requestRegistrationOtp(email.value.trim(), phone.value.trim(), firstName.value.trim(), secondName.value.trim()) }
        .onSuccess { otpSent.value = true; mode.value = "verify_register"; error.value = "" }
        .onFailure { error.value = NetworkState.friendly(it, "Please check your registration details and try again.") }
    // runCatching catches any Throwable from the request, so busy is cleared after both success
    // and failure.
    busy.value = false
}
