package com.telnotro.app.ui

import androidx.compose.runtime.MutableState

import com.telnotro.app.accessibility.TelnoTroAccessibilityService
import com.telnotro.app.network.OfferDto

import kotlinx.coroutines.delay

/**
 * Polls [TelnoTroAccessibilityService.progress] for an accessibility quick-dial
 * execution, reporting each new non-blank progress string to [statusText]. Returns early
 * on a terminal state, or silently when the 100-second budget is exhausted.
 */
internal suspend fun pollExecutionStatus(dto: OfferDto, statusText: MutableState<String>) {
    var lastProgress = ""
    // 200 polls at 500 ms each give the 100-second budget; the wait comes before the first read.
    repeat(200) { // poll for up to ~100 seconds
        delay(500)
        val progress = TelnoTroAccessibilityService.progress
        // Blank or repeated progress is skipped, so the status text changes only when there is new
        // text.
        if (progress != lastProgress && progress.isNotBlank()) {
            lastProgress = progress
            statusText.value = "'${dto.name}': $progress"
        }
        // Terminal states — stop polling
        if (progress.startsWith("SUCCESSFUL") || progress.startsWith("FAILED") || progress.startsWith(
                "PENDING"
            ) || progress.startsWith("CANCELLED")
        ) {
            // A terminal prefix ends polling even when that text was already shown.
            return
        }
    }
}
