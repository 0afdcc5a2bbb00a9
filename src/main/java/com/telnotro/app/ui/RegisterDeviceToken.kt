package com.telnotro.app.ui

import android.content.Context
import com.telnotro.app.data.LocalStore
import com.telnotro.app.data.SavedSession
import com.telnotro.app.network.DeviceClient

/** Registers this device for [session] with the backend and stores the returned device token. */
internal suspend fun registerDeviceToken(session: SavedSession, context: Context): Result<Unit> =
    runCatching {
        val client = DeviceClient(com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL)
        val token = client.register(session.token)
        // Runs only after register returns; any failure, including storing the token, becomes a
        // failed Result.
        LocalStore(context).setDeviceToken(token)
    }
