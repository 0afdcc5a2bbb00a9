package com.telnotro.app.execution

import android.util.Log
import java.util.concurrent.TimeUnit

/**
 * Answers one USSD step through a root shell when accessibility entry failed: taps the input
 * field, types the value and sends it with the keyboard (Tab to the Send button, then Enter).
 *
 * Works only on a rooted phone; without `su` (or when it is refused) the step fails.
 */
object RootUssdExecutor {

    private const val TAG = "RootUssdExecutor"
    private const val TIMEOUT_MS = 5_000L

    /** Taps ([x], [y]), types [value] and sends it. True only when the root shell ran it all. */
    fun executeStep(value: String, x: Int, y: Int): Boolean {
        // Spaces are typed as %s by `input text`; the value is single-quoted for the shell.
        val typed = value.replace(" ", "%s").replace("'", "'\\''")
        val script = "input tap $x $y && input text '$typed' && input keyevent 61 && input keyevent 66"
        return try {
            val process = ProcessBuilder("su", "-c", script).redirectErrorStream(true).start()
            if (!process.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                process.destroy()
                Log.w(TAG, "Root shell did not finish within ${TIMEOUT_MS}ms")
                return false
            }
            val ok = process.exitValue() == 0
            if (!ok) Log.w(TAG, "Root shell refused the step (exit ${process.exitValue()})")
            ok
        } catch (e: Exception) {
            // No su binary: this phone has no root.
            Log.w(TAG, "No root shell: ${e.message}")
            false
        }
    }
}
