/*
 * Repeats the registration code request with the same trimmed fields. It leaves the sent flag and
 * the mode unchanged and only reports the outcome.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.AuthClient
import com.telnotro.app.offline.NetworkState

suspend fun resendOtpAction(
    client: AuthClient,
    email: MutableState<String>,
    phone: MutableState<String>,
    firstName: MutableState<String>,
    secondName: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    runCatching { client.requestRegistrationOtp(email.value.trim(), phone.value.trim(), firstName.value.trim(), secondName.value.trim()) }
        .onSuccess { error.value = "New OTP sent to your email." }
        .onFailure { error.value = NetworkState.friendly(it, "Could not resend the code. Please try again.") }
    // Cleared after both success and failure, because runCatching catches the request's Throwable.
    busy.value = false
}
