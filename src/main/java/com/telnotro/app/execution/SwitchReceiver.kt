package com.telnotro.app.execution

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Runs the switching tick of SwitchScheduler off the main thread.
 */
class SwitchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, until finish is called.
        val pending = goAsync()
        Thread {
            try {
                SwitchScheduler.tick(context.applicationContext)
            } finally {
                pending.finish()
            }
        }.start()
    }
}
