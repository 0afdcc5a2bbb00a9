/*
 * Shows statusMessage as a Text padded by 12 dp and coloured Green. It reads the state's value
 * during composition, so the text updates whenever statusMessage changes.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class BlacklistedStatusText(
    private val statusMessage: MutableState<String>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(statusMessage.value, Modifier.padding(12.dp), color = Green)
    }
}
