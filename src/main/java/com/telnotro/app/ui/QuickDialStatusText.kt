/*
 * Displays the current status text in Green with 10 dp padding. It reads the state during
 * composition, so new messages appear as soon as they are set.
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
fun ColumnScope.QuickDialStatusText(statusMessage: MutableState<String>) {
    Text(
        statusMessage.value,
        Modifier.padding(10.dp),
        color = Green
    )
}
