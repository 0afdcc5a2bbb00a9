package com.telnotro.app.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

/**
 * A shared "now" that re-emits on a fixed tick while the lifecycle is RESUMED.
 *
 * Composables reading [LocalNowMillis] recompose on every tick, so relative timestamps
 * ("2 mins ago") keep advancing on their own.
 *
 * `repeatOnLifecycle(RESUMED)` cancels the loop on pause and restarts it (with an immediate
 * refresh) on resume.
 */
val LocalNowMillis = compositionLocalOf { System.currentTimeMillis() }

@Composable
fun ProvideRelativeTimeClock(
    intervalMs: Long = 30_000L,
    content: @Composable () -> Unit,
) {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val owner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new lifecycle owner cancels the old loop and starts one bound to
    // its lifecycle.
    LaunchedEffect(owner) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                // Writing before the delay means every resume refreshes at once, so time spent
                // paused shows immediately.
                now.longValue = System.currentTimeMillis()
                delay(intervalMs)
            }
        }
    }
    // Only composables reading LocalNowMillis recompose on each tick.
    CompositionLocalProvider(LocalNowMillis provides now.longValue, content)
}
