/*
 * Draws the eye icon for the confirm-password field, picking its glyph from a shared visibility
 * flag that it reads but never changes.
 */
package com.telnotro.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ConfirmPasswordVisibilityIcon(showConfirmPassword: MutableState<Boolean>) {
    // A crossed-out eye shows while the text is visible. A plain eye shows while it is hidden. A
    // null description leaves screen readers without a label.
    Icon(
        imageVector = if (showConfirmPassword.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = null
    )
}
