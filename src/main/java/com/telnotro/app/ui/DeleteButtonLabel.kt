/*
 * Shows the delete button's text, switching to a progress wording while the busy flag is set.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.DeleteButtonLabel(
    busyState: MutableState<Boolean>
) {
    Text(if (busyState.value) "Deleting..." else "Delete")
}
