/*
 * Displays the shared status message in the Green colour with 12 dp padding, showing whatever a
 * caller last wrote, such as the saved-rule notice.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.SwitchingRuleStatusText(statusMessage: MutableState<String>) {
    Text(statusMessage.value, modifier = Modifier.padding(12.dp), color = Green)
}
