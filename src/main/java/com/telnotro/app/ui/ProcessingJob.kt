/*
 * Runs a press-and-hold timer. While isHoldingState is true, it writes progress from 0 to 1 and
 * polls every 50 ms. Reaching durationMs flips the service through onToggle, shows a toast,
 * vibrates briefly, and clears the hold flag. If the flag turns false or the scope is cancelled
 * first, it exits without toggling.
 */
package com.telnotro.app.ui

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class ProcessingJob(
    private val startTime: Long,
    private val durationMs: Long,
    private val serviceOn: Boolean,
    private val onToggle: (Boolean) -> Unit,
    private val context: Context,
    private val isHoldingState: MutableState<Boolean>,
    private val progressState: MutableState<Float>
) {
    // Fills the hold progress while held; toggles processing once durationMs has elapsed
    suspend fun execute(scope: CoroutineScope) {
        while (scope.isActive && isHoldingState.value) {
            val elapsed = System.currentTimeMillis() - startTime
            // For example, 750 ms into a 1000 ms hold gives 0.75, and later readings clamp to 1.
            progressState.value = (elapsed.toFloat() / durationMs).coerceIn(0f, 1f)
            if (elapsed >= durationMs) {
                onToggle(!serviceOn)
                Toast.makeText(
                    context,
                    if (!serviceOn) "Processing resumed" else "Processing paused",
                    Toast.LENGTH_SHORT
                ).show()
                runCatching {
                    val v = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    v?.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE))
                }
                isHoldingState.value = false
                break
            } else {
                delay(50)
            }
        }
    }
}
