package com.telnotro.app.ui

import com.telnotro.app.data.SavedSession
import com.telnotro.app.network.AuthClient

/** Logs the session out on the server, ignoring any failure. */
internal suspend fun logoutQuietly(client: AuthClient, session: SavedSession) {
    // Every failure, coroutine cancellation included, is swallowed, so the caller always
    // continues.
    runCatching { client.logout(session.token) }
}
