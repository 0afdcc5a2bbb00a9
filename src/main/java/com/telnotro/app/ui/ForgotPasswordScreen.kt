/*
 * Runs both steps of the reset flow from one button, with otpSent choosing whether to request a
 * code or to reset the password. email, error, busy and mode belong to the caller, while the code,
 * the new password and the visibility toggle are local to this screen.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.telnotro.app.network.AuthClient
import kotlinx.coroutines.launch

/**
 * Forgot password: sends a reset code to the email, then sets a new password with that code; on
 * success [resetPasswordAction] returns [mode] to "login" with its confirmation in [error].
 */
@Composable
fun ForgotPasswordScreen(
    client: AuthClient,
    mode: MutableState<String>,
    email: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // otpSent is saveable, so the step survives recreation. The code and the password use plain
    // remember, so they come back empty while the screen stays on the reset step.
    val otpSent = rememberSaveable { mutableStateOf(false) }
    val otp = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }

    Page("Forgot Password", onBack) {
        // The email stays editable after the code is sent, and the reset uses whatever it holds at
        // that moment.
        Field("Email", email, KeyboardType.Email)
        if (otpSent.value) {
            Text("A reset code was sent to your email.", color = Palette.green)
            Field("Reset code", otp, KeyboardType.Number)
            PasswordField("New password", password, showPassword)
        }
        ErrorMessageContent(error)(this)
        // busy is set before the launch, and the button stays disabled while it is true, so a
        // double tap cannot send twice. The action functions receive busy and error for what
        // happens next.
        Button(
            onClick = {
                busy.value = true
                error.value = ""
                scope.launch {
                    // otpSent is read when the coroutine runs, which picks the step that was
                    // showing when the button was pressed.
                    if (otpSent.value) resetPasswordAction(client, email, otp, password, mode, otpSent, error, busy)
                    else requestResetCode(client, email, otpSent, error, busy)
                }
            },
            enabled = !busy.value,
            colors = ButtonDefaults.buttonColors(containerColor = Green),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (otpSent.value) "Reset password" else "Send reset code") }
    }
}
