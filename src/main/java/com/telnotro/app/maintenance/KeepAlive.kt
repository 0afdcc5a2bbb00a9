package com.telnotro.app.maintenance

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.telnotro.app.data.LocalStore

/**
 * Keep-the-service-alive switch: a sticky foreground service that keeps the process resident while the
 * setting is on, so confirmations + schedules keep working after the app is closed.
 *
 * The service body is [KeepAliveService]; this is the idempotent on/off switch. Pure for tests (`shouldRun`
 * just echoes the setting).
 */
object KeepAlive {
    /** Start the sticky keep-alive service if [LocalStore.serviceOn], else stop it. Idempotent. */
    fun sync(context: Context) {
        val app = context.applicationContext
        // startForegroundService can throw when background starts are refused. Any failure is
        // swallowed, so sync never throws to its callers.
        runCatching {
            val store = LocalStore(app)
            if (shouldRun(store.serviceOn())) {
                ContextCompat.startForegroundService(app, Intent(app, KeepAliveService::class.java))
            } else {
                app.stopService(Intent(app, KeepAliveService::class.java))
            }
        }
    }

    /** Pure decision (unit-testable): the service runs exactly when the setting is on. */
    fun shouldRun(serviceOn: Boolean): Boolean = serviceOn
}
