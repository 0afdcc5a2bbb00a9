/*
 * Shows the current status message in the Green colour with 12 dp padding; the ColumnScope
 * argument is unused.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ResetPinStatusText(
    private val statusMessage: MutableState<String>
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        // Reading statusMessage.value here recomposes the text whenever the message changes.
        Text(
            statusMessage.value,
            modifier = Modifier.padding(12.dp),
            color = Green
        )
    }
}
