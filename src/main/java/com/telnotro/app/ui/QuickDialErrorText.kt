/*
 * Displays the current error text in the theme's error color. It reads the state's value during
 * composition, so it updates whenever the message changes. An empty message is still laid out with
 * its padding.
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

@Composable
fun ColumnScope.QuickDialErrorText(errorMessage: MutableState<String>) {
    Text(
        errorMessage.value,
        Modifier.padding(10.dp),
        color = MaterialTheme.colorScheme.error
    )
}
