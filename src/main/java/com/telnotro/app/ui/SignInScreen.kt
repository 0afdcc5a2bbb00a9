/*
 * Switches among the sign-in form, registration and password recovery by a saved mode string. All
 * three share one email, error and busy state, so the email carries across forms. The sign-in
 * button runs submitLogin, whose success callback launches authenticateAndRegister. Only when that
 * calls back is the session saved to AuthStore and passed to onSignedIn. System back from any
 * other mode returns to login, and the login page's back finishes the Activity.
 */
package com.telnotro.app.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.SavedSession
import com.telnotro.app.network.AuthClient
import kotlinx.coroutines.launch

/**
 * The screen shown while no session is saved: email and password sign-in, with Register and
 * Forgot password opened in place ([mode] "login", "register"/"verify_register"/"success",
 * "forgot"). A successful sign-in registers the device, saves the session and calls [onSignedIn].
 */
@Composable
fun SignInScreen(onSignedIn: (SavedSession) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val client = remember { AuthClient(BuildConfig.TELNOTRO_BASE_URL) }
    // mode and email use rememberSaveable, so they survive rotation and process recreation. The
    // password, error and busy state start fresh.
    val mode = rememberSaveable { mutableStateOf("login") }
    val email = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Returning to login also clears the error, so a message from another form does not carry
    // over.
    val toLogin = { mode.value = "login"; error.value = "" }
    // Enabled only outside login mode. On the login page, system back is not intercepted here.
    BackHandler(enabled = mode.value != "login") { toLogin() }

    // Scrolls as a whole, so the longer register form fits small screens.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // Any unrecognised mode value falls through to the sign-in page.
        when (mode.value) {
            "register", "verify_register", "success" -> RegisterScreen(client, mode, email, error, busy, toLogin)
            "forgot" -> ForgotPasswordScreen(client, mode, email, error, busy, toLogin)
            else -> Page("Sign In", onBack = { (context as? Activity)?.finish() }) {
                Field("Email", email, KeyboardType.Email)
                PasswordField("Password", password, showPassword)
                ErrorMessageContent(error)(this)
                Button(
                    onClick = {
                        busy.value = true
                        error.value = ""
                        scope.launch {
                            // submitLogin receives busy and error to report failures. Its success
                            // lambda starts a separate coroutine for device registration instead
                            // of running it inside submitLogin's call.
                            submitLogin(client, email, password, { signedInEmail, token ->
                                scope.launch {
                                    // A null token is passed on as an empty string. AuthStore.save
                                    // and onSignedIn run only from authenticateAndRegister's
                                    // callback, so nothing is saved here unless that callback
                                    // fires.
                                    authenticateAndRegister({ e, t ->
                                        AuthStore(context).save(e, t)
                                        onSignedIn(SavedSession(e, t))
                                    }, signedInEmail, token.orEmpty(), context)
                                }
                            }, error, busy)
                        }
                    },
                    enabled = !busy.value,
                    colors = ButtonDefaults.buttonColors(containerColor = Green),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Sign In") }
                Spacer(Modifier.height(8.dp))
                // Switching forms clears the error but keeps email, so the typed address carries
                // into registration or recovery.
                TextButton(onClick = { mode.value = "register"; error.value = "" }) { Text("Create an account", color = Palette.green) }
                TextButton(onClick = { mode.value = "forgot"; error.value = "" }) { Text("Forgot password?", color = Palette.green) }
            }
        }
    }
}
