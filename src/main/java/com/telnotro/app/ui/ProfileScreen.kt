package com.telnotro.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import com.telnotro.app.data.LocalStore
import com.telnotro.app.data.SavedSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The account profile: loaded from the server ([loadProfile]), names and phone edited and saved
 * ([saveProfile]); links to Reset PIN.
 */
@Composable
fun ProfileScreen(session: SavedSession, onBack: () -> Unit, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val localStore = remember { LocalStore(context) }
    val email = remember { mutableStateOf("") }
    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val updating = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }

    LaunchedEffect(session.token) {
        withContext(Dispatchers.IO) {
            loadProfile(
                session.token, localStore.loadSettings(), localStore, context,
                { email.value = it }, { phone.value = it }, { firstName.value = it }, { lastName.value = it }, { loading.value = it },
            )
        }
    }

    Page("Profile", onBack) {
        if (loading.value) Text("Loading…", color = Palette.sub)
        Text(email.value, color = Palette.sub)
        Field("First name", firstName)
        Field("Last name", lastName)
        Field("Phone", phone, KeyboardType.Phone)
        StatusMessageContent(statusMessage)(this)
        ErrorMessageContent(errorMessage)(this)
        Button(
            onClick = {
                updating.value = true
                statusMessage.value = ""
                errorMessage.value = ""
                scope.launch {
                    withContext(Dispatchers.IO) {
                        saveProfile(localStore.loadSettings(), localStore, session.token, firstName, lastName, phone, updating, statusMessage, errorMessage)
                    }
                }
            },
            enabled = !updating.value && !loading.value,
            colors = ButtonDefaults.buttonColors(containerColor = Green),
            modifier = Modifier.fillMaxWidth(),
        ) { UpdateButtonContent(updating)(this) }
        TextButton(onClick = { onOpen("Reset PIN") }) { Text("Reset PIN", color = Palette.green) }
    }
}
