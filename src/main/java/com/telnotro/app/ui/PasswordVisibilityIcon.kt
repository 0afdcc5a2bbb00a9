/*
 * Draws the eye icon for the password field, picking its glyph from a shared visibility flag that
 * it reads but never changes.
 */
package com.telnotro.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun PasswordVisibilityIcon(showPassword: MutableState<Boolean>) {
    // A crossed-out eye shows while the password is visible. A plain eye shows while it is hidden.
    Icon(
        imageVector = if (showPassword.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = null
    )
}
