/*
 * Shows the current status message as padded text in the Green color. Because it reads the shared
 * state on each composition, a message written elsewhere appears here without the caller passing
 * anything again.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class CardStatusMessageContent(private val statusMessage: MutableState<String>) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        Text(
            text = statusMessage.value,
            modifier = Modifier.padding(12.dp),
            color = Green
        )
    }
}
