/*
 * Shows the current errorMessage value as padded text in the theme's error colour. It reads the
 * shared state during composition, so a write to errorMessage elsewhere recomposes it. Content
 * must run inside a ColumnScope.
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

internal class AutoRepliesErrorText(
    private val errorMessage: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = errorMessage.value,
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.error,
        )
    }
}
