/*
 * Shows the current error text in red inside a card column.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ErrorMessageContent(
    private val errorMessage: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        // Reading errorMessage.value here makes each write to the shared state redraw this text,
        // and an empty string still lays out a padded empty Text; cardScope is unused.
        Text(
            errorMessage.value,
            modifier = Modifier.padding(12.dp),
            color = Color.Red,
        )
    }
}
