/*
 * Draws the inside of the save-PIN button, chosen by a shared busy flag; the RowScope argument is
 * unused.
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

internal class ResetPinButtonLabel(
    private val busy: MutableState<Boolean>
) {
    // Shows a spinner while the request is running, the label otherwise
    @Composable
    operator fun invoke(row: RowScope) {
        // Reading busy.value during composition makes this recompose whenever the flag flips.
        if (busy.value) {
            // A 24 dp white spinner replaces the text, so the button shows progress instead of its
            // label.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White
            )
        } else {
            Text("Save New PIN", color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
    }
}
