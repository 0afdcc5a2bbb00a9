/*
 * Draws the current status text inside a column, padded and in the color named Green, redrawing
 * whenever the shared status state changes.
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
internal fun ColumnScope.SenderStatusMessage(statusMessage: MutableState<String>) {
    Text(statusMessage.value, modifier = Modifier.padding(12.dp), color = Green)
}
