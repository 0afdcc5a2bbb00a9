/*
 * Shows the content of a button in a row: a white 24dp progress spinner while the shared busy flag
 * is true, and otherwise a white "Send" label.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Reads busy.value during composition, so this content recomposes when the flag changes, for
 * example when requestResetPinOtp clears it after a failure.
 */
@Composable
internal fun RowScope.ResetPinButtonContent(busy: MutableState<Boolean>) {
    if (busy.value) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
    } else {
        Text("Send", color = Color.White, style = MaterialTheme.typography.titleMedium)
    }
}
