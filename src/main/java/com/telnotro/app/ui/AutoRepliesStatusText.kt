/*
 * Shows the current statusMessage value as padded text coloured Green. It reads the shared state
 * during composition, so any write to statusMessage redraws it.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AutoRepliesStatusText(
    private val statusMessage: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = statusMessage.value,
            modifier = Modifier.padding(12.dp),
            color = Green,
        )
    }
}
