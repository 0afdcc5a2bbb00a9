/*
 * Manages one settings screen with two controls that save in different ways. The switch writes to
 * settings on every toggle, reloading the stored settings and changing only autoSaveCustomers. The
 * suffix is edited in local state and is stored only when Save is pressed.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.LocalStore

/** Auto-Save Contacts: whether paying customers are saved as contacts, and the suffix their names get. */
@Composable
fun AutoSaveContactsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { LocalStore(context) }
    // The stored value is read once; after that the local var drives the switch and each toggle
    // writes it back.
    var autoSave by remember { mutableStateOf(store.loadSettings().autoSaveCustomers) }
    var suffix by remember { mutableStateOf(store.loadContactSuffix()) }
    // Any edit to the suffix clears this text, so "Suffix saved." never stands next to unsaved
    // text.
    var status by remember { mutableStateOf("") }

    Page("Auto-Save Contacts", onBack) {
        // The whole row is toggleable with Role.Switch, so tapping the label also flips the
        // setting. Settings are reloaded just before the copy, so fields changed elsewhere are not
        // overwritten with an old snapshot.
        Row(
            Modifier.fillMaxWidth().toggleable(value = autoSave, role = Role.Switch, onValueChange = {
                autoSave = it
                store.saveSettings(store.loadSettings().copy(autoSaveCustomers = it))
            }).padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Save paying customers as contacts", color = Palette.text, modifier = Modifier.weight(1f))
            // With onCheckedChange set to null the Switch only displays the value, and the row's
            // toggleable is the one click handler.
            Switch(checked = autoSave, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = Green))
        }
        OutlinedTextField(
            value = suffix,
            onValueChange = { suffix = it; status = "" },
            label = { Text("Contact name suffix") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The Text is composed even when status is empty, so it keeps its padding and showing a
        // message does not shift the Save button.
        Text(status, color = Green, modifier = Modifier.padding(12.dp))
        // The untrimmed suffix is passed to the store, and then the field is trimmed. For example,
        // " VIP " shows as "VIP" afterwards.
        Button(
            onClick = { store.saveContactSuffix(suffix); suffix = suffix.trim(); status = "Suffix saved." },
            colors = ButtonDefaults.buttonColors(containerColor = Green),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Save") }
    }
}
