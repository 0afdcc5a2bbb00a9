package com.telnotro.app.ui

import com.telnotro.app.data.SavedSession
import com.telnotro.app.network.AuthClient
import com.telnotro.app.network.AuthUser

/** Fetches the user of a stored session; any error surfaces as a failure. */
internal suspend fun fetchCurrentUser(client: AuthClient, session: SavedSession): Result<AuthUser> =
    runCatching { client.me(session.token) }
