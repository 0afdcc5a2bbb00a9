package com.telnotro.app.maintenance

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.telnotro.app.R
import com.telnotro.app.data.LocalStore
import com.telnotro.app.sms.SmsContentObserver

/**
 * The sticky keep-alive foreground service. It hosts the ongoing notification that keeps the process
 * resident and, while it runs, the SMS inbox observer ([SmsContentObserver]); `START_STICKY` plus [KeepAlive.sync] bring it back if it's killed, and it stops itself when
 * the setting is off. A swipe from recents ([onTaskRemoved]) re-syncs it.
 */
class KeepAliveService : Service() {

    /** Watches the SMS inbox while the service keeps the process resident. */
    private var smsObserver: SmsContentObserver? = null

    override fun onCreate() {
        super.onCreate()
        smsObserver = SmsContentObserver(applicationContext, Handler(Looper.getMainLooper())).also {
            runCatching { contentResolver.registerContentObserver(Uri.parse("content://sms"), true, it) }
        }
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists leaves it in place, so this is safe on every
        // onCreate.
        nm?.createNotificationChannel(NotificationChannel(CHANNEL, "E.BINGWA running", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_telnotro_e)
            .setContentTitle("E.BINGWA is running")
            .setContentText("Processing payments")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // A failed startForeground is swallowed, so onCreate never throws.
        runCatching {
            // Android 14+ needs the foreground service type passed explicitly.
            if (Build.VERSION.SDK_INT >= 34) {
                // This type has to match the service's manifest declaration.
                startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(ID, notification)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The setting is re-read on every start, including sticky restarts. If it has been
        // switched off, the service stops and asks not to be restarted.
        if (!LocalStore(applicationContext).serviceOn()) { stopSelf(); return START_NOT_STICKY }
        return START_STICKY
    }

    /** The user swiped the task: re-sync so the service comes back if the setting is still on. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        KeepAlive.sync(applicationContext)
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        smsObserver?.let { contentResolver.unregisterContentObserver(it) }
        smsObserver = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL = "telnotro_running"
        /**
         * startForeground rejects notification id 0.
         */
        const val ID = 7312
    }
}
