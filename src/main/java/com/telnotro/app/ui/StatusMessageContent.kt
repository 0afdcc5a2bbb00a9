/*
 * Shows the current status message in a card, coloured with the shared Green value.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class StatusMessageContent(
    private val statusMessage: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        // Reading statusMessage.value here makes each later write to that state redraw this text,
        // and cardScope is unused.
        Text(
            statusMessage.value,
            modifier = Modifier.padding(12.dp),
            color = Green,
        )
    }
}
