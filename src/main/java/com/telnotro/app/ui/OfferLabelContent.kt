/*
 * Shows an offer label as padded text, coloured ChainGreen when selected and Palette.sub
 * otherwise; selection is fixed per instance.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class OfferLabelContent(
    private val label: String,
    private val selected: Boolean
) {

    @Composable
    operator fun invoke() {

        Text(
            label,
            Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            color = if (selected) ChainGreen else Palette.sub
        )
    }
}
