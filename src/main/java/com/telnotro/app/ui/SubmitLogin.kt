/*
 * Logs in with the trimmed email and the untrimmed password, then hands the returned email and
 * token to the caller on success or stores a readable error.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.AuthClient
import com.telnotro.app.offline.NetworkState

internal suspend fun submitLogin(
    client: AuthClient,
    email: MutableState<String>,
    password: MutableState<String>,
    onAuthenticated: (email: String, token: String?) -> Unit,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching { client.login(email.value.trim(), password.value) }
        .onSuccess { auth -> onAuthenticated(auth.user.email, auth.token) }
        .onFailure { error.value = NetworkState.friendly(it, "Login failed. Please try again.") }
    // Busy is cleared either way.
    busy.value = false
}
