package com.telnotro.app.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telnotro.app.data.LocalStore

/**
 * Keep-screen-awake: a persisted toggle that holds
 * [WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON] on the host window so the
 * display doesn't sleep. Defaults off.
 */
object ScreenAwake {
    private const val KEY = "keep_screen_awake"

    var on by mutableStateOf(false)

    fun load(store: LocalStore) {
        // Restores the toggle only; call apply to set the window flag.
        on = store.rawPref(KEY) == "1"
    }

    fun set(store: LocalStore, activity: Activity?, value: Boolean) {
        on = value
        store.setRawPref(KEY, if (value) "1" else "0")
        // Apply now if the host window is available.
        apply(activity, foreground = true)
    }

    fun apply(activity: Activity?, foreground: Boolean) {
        // Without a window nothing changes; the toggle takes effect on a later apply.
        val win = activity?.window ?: return
        // Held only when enabled and in the foreground; any other case clears it.
        if (on && foreground) win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
