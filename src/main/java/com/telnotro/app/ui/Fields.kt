/*
 * Binds two shared text fields straight to the caller's MutableState. Every keystroke writes into
 * that state, so the caller reads the text from the same state it passed in. These fields do no
 * trimming and no validation.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/** A one-line text field bound to [state]. */
@Composable
internal fun Field(label: String, state: MutableState<String>, type: KeyboardType = KeyboardType.Text) {
    // The keyboard type only chooses which keyboard appears; it does not stop other characters
    // from being entered.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** A password field bound to [state], hidden until its [icon] toggles [shown]. */
@Composable
internal fun PasswordField(
    label: String,
    state: MutableState<String>,
    shown: MutableState<Boolean>,
    icon: @Composable () -> Unit = { PasswordVisibilityIcon(shown) },
) {
    // The trailing IconButton always flips shown, whatever icon is passed in; the icon only draws
    // the content. PasswordVisualTransformation changes only what is displayed, while state holds
    // the plain text.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (shown.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { IconButton(onClick = { shown.value = !shown.value }) { icon() } },
        modifier = Modifier.fillMaxWidth(),
    )
}
