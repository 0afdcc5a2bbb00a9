package com.telnotro.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.telnotro.app.network.AuthClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Registration: names, phone, email and password; "register" requests the one-time code,
 * "verify_register" adds the code field with verify and resend, "success" sends the user to sign in.
 */
@Composable
fun RegisterScreen(
    client: AuthClient,
    mode: MutableState<String>,
    email: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val firstName = rememberSaveable { mutableStateOf("") }
    val secondName = rememberSaveable { mutableStateOf("") }
    val phone = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    val showConfirmPassword = remember { mutableStateOf(false) }
    val otp = remember { mutableStateOf("") }
    val otpSent = rememberSaveable { mutableStateOf(false) }

    Page("Register", onBack) {
        if (mode.value == "success") {
            Text("Account created. Please sign in.", color = Palette.green)
            Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = Green), modifier = Modifier.fillMaxWidth()) { Text("Sign In") }
            return@Page
        }
        Field("First name", firstName)
        Field("Last name", secondName)
        Field("Phone", phone, KeyboardType.Phone)
        Field("Email", email, KeyboardType.Email)
        PasswordField("Password", password, showPassword)
        PasswordField("Confirm password", confirmPassword, showConfirmPassword) { ConfirmPasswordVisibilityIcon(showConfirmPassword) }
        if (mode.value == "verify_register") Field("Code from your email", otp, KeyboardType.Number)
        ErrorMessageContent(error)(this)
        val filled = listOf(firstName, secondName, phone, email, password).all { it.value.isNotBlank() }
        if (mode.value == "verify_register") {
            Button(
                onClick = VerifyAndRegisterAction(scope, busy, error, password, confirmPassword, client, email, otp, firstName, secondName, phone, mode),
                enabled = !busy.value,
                colors = ButtonDefaults.buttonColors(containerColor = Green),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Verify and register") }
            TextButton(onClick = ResendRegistrationCodeAction(scope, busy, error, client, email, phone, firstName, secondName), enabled = !busy.value) {
                Text("Resend code", color = Palette.green)
            }
        } else {
            Button(
                onClick = SendRegistrationCodeAction(filled, scope, busy, error, client, email, phone, firstName, secondName, otpSent, mode),
                enabled = !busy.value,
                colors = ButtonDefaults.buttonColors(containerColor = Green),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Send code") }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/** Send code: with every field [filled], requests the registration code. */
@Suppress("UNCHECKED_CAST")
internal fun sendRegistrationCode(
    filled: Boolean,
    scope: CoroutineScope,
    busy: MutableState<*>,
    error: MutableState<*>,
    client: AuthClient,
    email: MutableState<*>,
    phone: MutableState<*>,
    firstName: MutableState<*>,
    secondName: MutableState<*>,
    otpSent: MutableState<*>,
    mode: MutableState<*>,
) {
    if (!filled) {
        (error as MutableState<String>).value = "Please fill in every field."
        return
    }
    (busy as MutableState<Boolean>).value = true
    (error as MutableState<String>).value = ""
    scope.launch {
        requestRegistrationOtpAction(
            client, email as MutableState<String>, phone as MutableState<String>, firstName as MutableState<String>,
            secondName as MutableState<String>, otpSent as MutableState<Boolean>, mode as MutableState<String>, error, busy,
        )
    }
}

/** Resend code: requests the registration code again. */
@Suppress("UNCHECKED_CAST")
internal fun resendRegistrationCode(
    scope: CoroutineScope,
    busy: MutableState<*>,
    error: MutableState<*>,
    client: AuthClient,
    email: MutableState<*>,
    phone: MutableState<*>,
    firstName: MutableState<*>,
    secondName: MutableState<*>,
) {
    (busy as MutableState<Boolean>).value = true
    (error as MutableState<String>).value = ""
    scope.launch {
        resendOtpAction(
            client, email as MutableState<String>, phone as MutableState<String>, firstName as MutableState<String>,
            secondName as MutableState<String>, error, busy,
        )
    }
}

/** Verify and register: with matching passwords, completes the registration with the code. */
@Suppress("UNCHECKED_CAST")
internal fun verifyAndRegister(
    scope: CoroutineScope,
    busy: MutableState<*>,
    error: MutableState<*>,
    password: MutableState<*>,
    confirmPassword: MutableState<*>,
    client: AuthClient,
    email: MutableState<*>,
    otp: MutableState<*>,
    firstName: MutableState<*>,
    secondName: MutableState<*>,
    phone: MutableState<*>,
    mode: MutableState<*>,
) {
    if (password.value != confirmPassword.value) {
        (error as MutableState<String>).value = "Passwords do not match."
        return
    }
    (busy as MutableState<Boolean>).value = true
    (error as MutableState<String>).value = ""
    scope.launch {
        submitRegistration(
            client, email as MutableState<String>, otp as MutableState<String>, password as MutableState<String>,
            firstName as MutableState<String>, secondName as MutableState<String>, phone as MutableState<String>,
            mode as MutableState<String>, error, busy,
        )
    }
}
