/*
 * Shows the current text of a shared error state in the theme's error colour; because it reads the
 * state's value, it recomposes whenever a caller changes that message.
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
internal fun ColumnScope.SwitchingRuleErrorText(errorMessage: MutableState<String>) {
    Text(
        text = errorMessage.value,
        modifier = Modifier.padding(12.dp),
        color = MaterialTheme.colorScheme.error
    )
}
