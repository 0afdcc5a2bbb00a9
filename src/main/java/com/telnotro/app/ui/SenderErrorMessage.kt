/*
 * Draws the current error text inside a column, padded and in the theme's error color; it reads
 * the shared state, so it redraws when that text changes.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.SenderErrorMessage(errorMessage: MutableState<String>) {
    Text(errorMessage.value, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
}
