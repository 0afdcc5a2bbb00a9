/*
 * Renders the current errorMessage as a Text padded by 12 dp in the theme's error colour. It reads
 * the state's value while composing, so any new message written to errorMessage redraws it.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class BlacklistedErrorText(
    private val errorMessage: MutableState<String>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(errorMessage.value, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
    }
}
