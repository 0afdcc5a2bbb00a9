/*
 * Provides an icon button that checks the entered phone number. Non-digit characters are removed
 * first, so spaces or dashes don't affect validity. The number counts as valid only when
 * UssdPattern.normalizePhone returns non-null. A success writes the status message and clears the
 * error.
 */
package com.telnotro.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telnotro.app.utils.UssdPattern

@Composable
fun QuickDialValidateButton(
    phone: MutableState<String>,
    errorMessage: MutableState<String>,
    statusMessage: MutableState<String>
) {
    IconButton(onClick = {
        val digits = phone.value.filter { it.isDigit() }
        if (UssdPattern.normalizePhone(digits) != null) {
            // The message echoes the raw input as typed, not the filtered digits.
            statusMessage.value = "Phone ${phone.value} validated successfully. Tap any offer below to execute."
            errorMessage.value = ""
        } else {
            errorMessage.value = "Invalid phone number format."
        }
    }) {
        Icon(
            Icons.Default.CheckCircle,
            "Validate",
            tint = Green
        )
    }
}
