/*
 * Implements a press-and-hold toggle. The press starts a timer coroutine that polls every 100 ms
 * and writes progress from elapsed wall-clock time. When the full duration passes, it flips the
 * service to the opposite of serviceOn and shows a toast. The press handler itself suspends until
 * release, then resets state and cancels the timer.
 */
package com.telnotro.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Hold-to-toggle: progress fills while pressed; releasing early resets it and cancels the timer.
suspend fun PressGestureScope.processingFloatingControlPress(
    coroutineScope: CoroutineScope,
    isHolding: MutableState<Boolean>,
    progress: MutableState<Float>,
    durationMs: Long,
    serviceOn: Boolean,
    onToggle: (Boolean) -> Unit,
    context: Context,
    offset: Offset
) {
    isHolding.value = true
    progress.value = 0f
    val startTime = System.currentTimeMillis()

    // The job runs in the caller's scope, not the gesture scope, so it keeps running until it is
    // cancelled in the finally block below.
    val job: Job = coroutineScope.launch {
        while (true) {
            val elapsed = System.currentTimeMillis() - startTime
            // For example, with durationMs 2000 and 500 ms elapsed, progress is 0.25.
            val currentProgress = elapsed.toFloat() / durationMs.toFloat()
            if (currentProgress >= 1f) {
                progress.value = 1f
                // serviceOn is the value captured when the press began.
                if (serviceOn) {
                    onToggle(false)
                    Toast.makeText(context, "Processing paused ⏸", Toast.LENGTH_SHORT).show()
                } else {
                    onToggle(true)
                    Toast.makeText(context, "Processing resumed ▶", Toast.LENGTH_SHORT).show()
                }
                break
            } else {
                progress.value = currentProgress
            }
            // Because of this 100 ms tick, the toggle can fire up to about one tick after
            // durationMs.
            delay(100L)
        }
    }

    // The finally block also runs if the wait ends with an exception, such as a cancelled gesture,
    // so holding state is always cleared.
    try {
        awaitRelease()
    } finally {
        isHolding.value = false
        progress.value = 0f
        job.cancel()
    }
}
