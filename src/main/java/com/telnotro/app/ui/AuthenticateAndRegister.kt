package com.telnotro.app.ui

import android.content.Context
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.DeviceClient

/**
 * Registers the device for the new session, storing the device token on success, then reports
 * the login; a failed registration does not block it.
 */
internal suspend fun authenticateAndRegister(
    onAuthenticated: (String, String) -> Unit,
    email: String,
    token: String,
    context: Context,
) {
    // Only register is caught; an exception from storing the token propagates before the login is
    // reported.
    runCatching { DeviceClient(com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL).register(token) }
        .onSuccess { LocalStore(context).setDeviceToken(it) }
    // Reached even when registration fails.
    onAuthenticated(email, token)
}
