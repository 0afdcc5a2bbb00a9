/*
 * Shows the shared status message as small muted text in a lazy list item, and it recomposes
 * whenever message.value changes.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.AutoTopupMessage(message: MutableState<String>) {
    Text(message.value, color = Palette.sub, style = MaterialTheme.typography.bodySmall)
}
