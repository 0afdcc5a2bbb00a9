/*
 * Draws one authorized sender as a card, with its name and address, an enable switch, and edit and
 * delete buttons. The row owns no state. The switch saves straight to the store, while edit and
 * delete only set shared states that the parent screen reads to open its form or its confirmation
 * dialog. Because of that split, a new action that needs the form or dialog should set a state
 * here rather than act directly.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.AuthorizedSender

/**
 * All changes go through the shared states passed in. The switch writes to localStore and then
 * rereads the whole list, so the row shows what was stored.
 */
@Composable
internal fun AuthorizedSenderRow(
    sender: AuthorizedSender,
    localStore: LocalStore,
    sendersList: MutableState<List<AuthorizedSender>>,
    statusMessage: MutableState<String>,
    editingSender: MutableState<AuthorizedSender?>,
    formName: MutableState<String>,
    formPhone: MutableState<String>,
    showForm: MutableState<Boolean>,
    showDeleteConfirm: MutableState<AuthorizedSender?>,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        // Order from left to right is text, switch, edit, delete. The padding sits inside the
        // card.
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text the width left after the switch and buttons.
            Column(Modifier.weight(1f)) {
                // The name is shown in the Green colour.
                Text(sender.name, style = MaterialTheme.typography.titleMedium, color = Green)
                Spacer(Modifier.height(2.dp))
                // phone holds either a number or a sender ID and is shown exactly as stored.
                Text("Sender: ${sender.phone}", style = MaterialTheme.typography.bodyMedium, color = Palette.sub)
                // Disabled senders stay in the list, with a note.
                if (!sender.enabled) {
                    // Shown only while enabled is false. Turning the switch back on saves the
                    // sender and rereads the list, which removes the note.
                    Text("Disabled - its messages are ignored", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                }
            }
            // Turn off to pause a sender without deleting it - its messages are then ignored.
            Switch(
                checked = sender.enabled,
                onCheckedChange = { enabled ->
                    localStore.saveAuthorizedSender(sender.copy(enabled = enabled))
                    sendersList.value = localStore.loadAuthorizedSenders()
                    statusMessage.value = if (enabled) "${sender.name} sender enabled." else "${sender.name} sender disabled."
                },
            )
            // Fills the form fields from this sender before showing the form, so it opens
            // prefilled. editingSender records which sender is being edited.
            IconButton(onClick = {
                editingSender.value = sender
                formName.value = sender.name
                formPhone.value = sender.phone
                showForm.value = true
            }) { Icon(Icons.Default.Edit, contentDescription = "Edit") }
            // Deletes nothing here. It only sets the sender that awaits confirmation.
            IconButton(onClick = { showDeleteConfirm.value = sender }) {
                // The contentDescription is the only label this icon-only button carries.
                Icon(Icons.Default.Delete, contentDescription = "Delete")
            }
        }
    }
}
