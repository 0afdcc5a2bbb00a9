/*
 * Runs a two-step PIN reset driven by the step state. In the "email" step, the button calls
 * requestResetPinOtp on the IO dispatcher; that helper receives the step state, so it can move the
 * screen on. In the "verify" step, the code and new-PIN fields appear and the button runs
 * ResetPinDelayedBack. busy disables the button from the press until a helper clears it.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.telnotro.app.data.SavedSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reset PIN: step "email" requests a verification code for the account email
 * ([requestResetPinOtp]); step "verify" takes the code and the new PIN and goes back
 * ([ResetPinDelayedBack]).
 */
@Composable
fun ResetPinScreen(session: SavedSession, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts from the signed-in session's email. The field is editable only while the step is
    // "email".
    val emailInput = remember { mutableStateOf(session.email) }
    val code = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val step = remember { mutableStateOf("email") }
    val busy = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }

    Page("Reset PIN", onBack) {
        OutlinedTextField(
            value = emailInput.value,
            onValueChange = { emailInput.value = it },
            label = { Text("Email") },
            singleLine = true,
            enabled = step.value == "email",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        if (step.value == "verify") {
            Field("Verification code", code, KeyboardType.Number)
            // Non-digits are dropped as typed, so entering 12a4 leaves 124. The field is masked
            // and uses the numeric password keyboard.
            OutlinedTextField(
                value = newPin.value,
                onValueChange = { newPin.value = it.filter(Char::isDigit) },
                label = { Text("New PIN") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        ResetPinStatusText(statusMessage)(this)
        ResetPinErrorText(errorMessage)(this)
        // Both messages are cleared first, so only the outcome of this press shows. busy is set
        // before the launch, so enabled = !busy refuses a second tap.
        Button(
            onClick = {
                busy.value = true
                statusMessage.value = ""
                errorMessage.value = ""
                scope.launch {
                    // The verify branch runs on the composition scope's dispatcher. Only the email
                    // request is moved to Dispatchers.IO.
                    if (step.value == "verify") ResetPinDelayedBack(onBack, busy, statusMessage)(this)
                    else withContext(Dispatchers.IO) { requestResetPinOtp(emailInput, busy, statusMessage, step, errorMessage) }
                }
            },
            enabled = !busy.value,
            colors = ButtonDefaults.buttonColors(containerColor = Green),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The button label follows the step, and both label helpers read busy.
            if (step.value == "verify") ResetPinButtonLabel(busy)(this) else ResetPinButtonContent(busy)
        }
    }
}
