/*
 * Draws a 16 dp eye icon whose glyph and spoken text both depend only on the immutable hidden
 * flag, so a new instance is needed to show the other state.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AirtimeBalanceCardVisibilityIcon(
    internal val hidden: Boolean,
) {
    @Composable
    operator fun invoke() {
        // The crossed-out eye is drawn when hidden is true.
        val icon = if (hidden) Icons.Default.VisibilityOff else Icons.Default.Visibility
        // The text names the opposite state, e.g. hidden = true reads "Show airtime balance".
        val description = if (hidden) "Show airtime balance" else "Hide airtime balance"
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size(16.dp),
            tint = Palette.sub,
        )
    }
}
