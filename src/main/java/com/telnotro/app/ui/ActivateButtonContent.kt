/*
 * Renders the activate button's row content from two read-only states. An in-progress activation
 * wins over everything else. A chosen plan shows its name and price, and the muted placeholder
 * shows only when neither applies.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ActivateButtonContent(
    activating: MutableState<Boolean>,
    selectedPlan: MutableState<SubscriptionPlan?>,
) {
    // Branch order matters: activating is tested first, so the spinner replaces the plan label
    // even while a plan is still selected.
    when {
        activating.value -> {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
            )
            // The spacer keeps the spinner and the label apart inside the caller's row.
            Spacer(Modifier.width(8.dp))
            Text(
                "ACTIVATE SELECTED PLAN…",
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
            )
        }
        // Example: a plan named "daily" priced 20 gives "ACTIVATE DAILY — KES 20".
        selectedPlan.value != null ->
            Text(
                "ACTIVATE ${selectedPlan.value!!.name.uppercase()} — KES ${selectedPlan.value!!.price}",
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
            )
        else ->
            Text(
                "ACTIVATE SELECTED PLAN",
                style = MaterialTheme.typography.titleMedium,
                color = Palette.sub,
            )
    }
}
