/*
 * Lists, adds, edits and deletes authorized senders, keeping all screen state in remembered
 * MutableStates that each row shares. The add button clears the form; a row's edit button fills it
 * and marks the sender being edited. Save validates the address, writes to the store and rereads
 * the list. Deletion goes through a confirmation dialog driven by showDeleteConfirm, drawn outside
 * the page content.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.AuthorizedSender
import com.telnotro.app.sms.SmsPolicy
import java.util.UUID

/** Re-reads the authorized senders from [store] into [list]. */
internal fun refreshAuthorizedSenders(store: LocalStore, list: MutableState<List<AuthorizedSender>>) {
    list.value = store.loadAuthorizedSenders()
}

/**
 * The senders whose messages are acted on: a row per sender ([AuthorizedSenderRow]) and a form to
 * add or edit one; the address is checked by [SmsPolicy.validateAuthorizedAddress] before saving.
 */
@Composable
fun AuthorizedSendersScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // One store per composition of the screen. The list is read once here; later changes arrive
    // only through explicit refreshes.
    val store = remember { LocalStore(context) }
    val sendersList = remember { mutableStateOf(store.loadAuthorizedSenders()) }
    val statusMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    val editingSender = remember { mutableStateOf<AuthorizedSender?>(null) }
    val formName = remember { mutableStateOf("") }
    val formPhone = remember { mutableStateOf("") }
    val showForm = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf<AuthorizedSender?>(null) }

    Page("Authorized Senders", onBack) {
        SenderStatusMessage(statusMessage)
        SenderErrorMessage(errorMessage)
        // The form replaces the Add sender button while it is open.
        if (showForm.value) {
            OutlinedTextField(formName.value, { formName.value = it }, Modifier.fillMaxWidth(), label = { Text("Name") })
            OutlinedTextField(formPhone.value, { formPhone.value = it }, Modifier.fillMaxWidth(), label = { Text("Phone or sender ID") })
            Row {
                // On edit, copy keeps the sender's id; a new sender gets a random UUID. Validation
                // sees the untrimmed text but the trimmed text is saved. Example: name "  " with a
                // valid address is saved as "Customer".
                Button(onClick = {
                    val problem = SmsPolicy.validateAuthorizedAddress(formPhone.value)
                    if (problem != null) {
                        // A non-null message means the address failed. Nothing is saved and the
                        // form stays open with what was typed.
                        errorMessage.value = problem
                        // Leaves only the click lambda.
                        return@Button
                    }
                    val name = formName.value.trim().ifBlank { "Customer" }
                    val editing = editingSender.value
                    store.saveAuthorizedSender(
                        editing?.copy(name = name, phone = formPhone.value.trim())
                            ?: AuthorizedSender(UUID.randomUUID().toString(), name, formPhone.value.trim()),
                    )
                    refreshAuthorizedSenders(store, sendersList)
                    errorMessage.value = ""
                    statusMessage.value = "$name saved."
                    editingSender.value = null
                    showForm.value = false
                }) { Text("Save") }
                // Cancel keeps the typed text in formName and formPhone. Add sender clears it and
                // Edit overwrites it, so it never reappears.
                TextButton(onClick = { editingSender.value = null; showForm.value = false }) { Text("Cancel") }
            }
        } else {
            // A null editingSender makes Save create a new sender instead of replacing one.
            Button(onClick = {
                editingSender.value = null
                formName.value = ""
                formPhone.value = ""
                showForm.value = true
            }) { Text("Add sender") }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows follow the order loadAuthorizedSenders returns.
            sendersList.value.forEach { sender ->
                AuthorizedSenderRow(sender, store, sendersList, statusMessage, editingSender, formName, formPhone, showForm, showDeleteConfirm)
            }
        }
    }
    // Drawn outside Page so it overlays the whole screen. Dismissing it or choosing Keep clears
    // the pending sender and leaves the store untouched.
    showDeleteConfirm.value?.let { sender ->
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = null },
            title = { Text("Delete ${sender.name}?") },
            confirmButton = {
                TextButton(onClick = {
                    store.deleteAuthorizedSender(sender.id)
                    refreshAuthorizedSenders(store, sendersList)
                    statusMessage.value = "${sender.name} deleted."
                    showDeleteConfirm.value = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = null }) { Text("Keep") } },
        )
    }
}
