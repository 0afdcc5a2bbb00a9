/*
 * Picks the update button's content from the shared updating flag: a 24 dp white spinner while a
 * save is running, otherwise a white "Update" label.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class UpdateButtonContent(private val updating: MutableState<Boolean>) {
    @Composable
    operator fun invoke(button: RowScope) {
        // The flag is read during composition, so when saveProfile sets it back to false, this
        // content recomposes and the label returns.
        if (updating.value) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
        } else {
            Text(
                text = "Update",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
