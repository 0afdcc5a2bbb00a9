/*
 * Fills an open dropdown column with one item per offer, or a single "No offers" item when the
 * list is empty; every click closes the menu by clearing the shared open flag.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telnotro.app.network.OfferDto

@Composable
internal fun ColumnScope.SwitchOfferPickerItems(
    shown: List<OfferDto>,
    open: MutableState<Boolean>,
    onSelect: (String) -> Unit,
) {
    if (shown.isEmpty()) {
        DropdownMenuItem(
            text = { Text("No offers") },
            onClick = { open.value = false },
        )
    }
    // Picking an offer reports its id, not its name, to the caller, then closes the menu.
    shown.forEach { offer ->
        DropdownMenuItem(
            text = { Text(offer.name) },
            onClick = {
                onSelect(offer.id)
                open.value = false
            },
        )
    }
}
