/*
 * Renders a status message inside a Column in the Green color, re-reading the shared state on each
 * recomposition.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AutoRenewalsStatusText(private val statusMessage: MutableState<String>) {
    @Composable
    fun ColumnScope.Content() {
        androidx.compose.material3.Text(
            text = statusMessage.value,
            modifier = Modifier.padding(12.dp),
            color = Green,
        )
    }
}
