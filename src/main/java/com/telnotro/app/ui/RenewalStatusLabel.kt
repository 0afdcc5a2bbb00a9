/*
 * Shows a renewal's status as a small label whose color depends on the status string.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telnotro.app.model.ScheduledRenewal

internal class RenewalStatusLabel(private val renewal: ScheduledRenewal) {
    @Composable
    fun Content() {
        // Matching is exact and case-sensitive: FAILED and CANCELLED use the theme's error color,
        // SUCCESSFUL uses Green, and any other value, including lowercase variants, gets a fixed
        // color.
        val color = when (renewal.status) {
            "FAILED", "CANCELLED" -> MaterialTheme.colorScheme.error
            "SUCCESSFUL" -> Green
            else -> Color(0xFF9A5B00)
        }
        androidx.compose.material3.Text(
            text = renewal.status,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = color,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
