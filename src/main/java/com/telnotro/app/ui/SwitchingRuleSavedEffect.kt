/*
 * Marks saving as finished and tells the user which variant is running, naming A when the status
 * gives none.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.execution.SwitchEngine
import kotlinx.coroutines.delay

internal suspend fun showSwitchingRuleSaved(
    status: SwitchEngine.RuleStatus,
    onSaved: () -> Unit,
    isSaving: MutableState<Boolean>,
    statusMessage: MutableState<String>,
) {
    isSaving.value = false
    statusMessage.value = "Rule is active. Variant ${status.variant ?: "A"} is running now."
    // The pause keeps that message on screen before onSaved runs.
    delay(900)
    onSaved()
}
