/*
 * Renders an error message inside a Column, reading it from shared state on each recomposition so
 * the text changes whenever another caller assigns a new value.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AutoRenewalsErrorText(private val errorMessage: MutableState<String>) {
    @Composable
    fun ColumnScope.Content() {
        androidx.compose.material3.Text(
            text = errorMessage.value,
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.error,
        )
    }
}
