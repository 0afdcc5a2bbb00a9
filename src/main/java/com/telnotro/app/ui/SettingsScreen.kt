/*
 * Builds the settings page from one AppSettings value held in state. Every control makes a changed
 * copy and passes it to update, which replaces the state and writes it through LocalStore at once.
 * There is no save button; each change is stored on its own. The service switch and keep-awake are
 * stored apart from AppSettings, through their own store and ScreenAwake calls. Sign out logs out
 * on the server, clears AuthStore and then calls onSignedOut.
 */
package com.telnotro.app.ui

import android.app.Activity
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.LocalStore
import com.telnotro.app.data.SavedSession
import com.telnotro.app.model.AppSettings
import com.telnotro.app.network.AuthClient
import kotlinx.coroutines.launch

/**
 * Settings: the [AppSettings] the [LocalStore] holds, each saved as soon as it changes; the
 * service switch, appearance and keep-awake; links to Profile, Blacklisted Customers and
 * Auto-Save Contacts; and sign out.
 */
@Composable
fun SettingsScreen(session: SavedSession, onBack: () -> Unit, onOpen: (String) -> Unit, onSignedOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { LocalStore(context) }
    // Loaded once. After that, the controls read this state, not the store.
    var settings by remember { mutableStateOf(store.loadSettings()) }
    var serviceOn by remember { mutableStateOf(store.serviceOn()) }
    // The raw text is kept separately, so a trailing comma or space survives typing even though
    // the set rebuilt from it drops them.
    var senders by remember { mutableStateOf(settings.authorizedSenders.joinToString(", ")) }
    // Assigning the state and saving in one call keeps the screen and the stored settings in step
    // after every control change.
    val update = { s: AppSettings -> settings = s; store.saveSettings(s) }

    Page("Settings", onBack) {
        SettingSwitch("Service on", serviceOn) { serviceOn = it; store.setServiceOn(it) }
        SectionTitle("SIMs")
        SettingSwitch("Receive payments on SIM 1", settings.receiveOnSim1) { update(settings.copy(receiveOnSim1 = it)) }
        SettingSwitch("Receive payments on SIM 2", settings.receiveOnSim2) { update(settings.copy(receiveOnSim2 = it)) }
        Text("USSD SIM", color = Palette.text)
        // Picking SIM 1 or SIM 2 clears ussdBoth. Picking both keeps the last ussdSim, so a
        // single-SIM option shows as selected only while ussdBoth is false.
        Choice("USSD on SIM 1", !settings.ussdBoth && settings.ussdSim == 1) { update(settings.copy(ussdSim = 1, ussdBoth = false)) }
        Choice("USSD on SIM 2", !settings.ussdBoth && settings.ussdSim == 2) { update(settings.copy(ussdSim = 2, ussdBoth = false)) }
        Choice("USSD on both SIMs", settings.ussdBoth) { update(settings.copy(ussdBoth = true)) }
        Text("Reply SIM", color = Palette.text)
        Choice("Reply from SIM 1", settings.autoReplySim == 1) { update(settings.copy(autoReplySim = 1)) }
        Choice("Reply from SIM 2", settings.autoReplySim == 2) { update(settings.copy(autoReplySim = 2)) }
        SettingSwitch("Auto-replies on SIM 1", settings.sendAutoRepliesSim1) { update(settings.copy(sendAutoRepliesSim1 = it)) }
        SettingSwitch("Auto-replies on SIM 2", settings.sendAutoRepliesSim2) { update(settings.copy(sendAutoRepliesSim2 = it)) }
        SectionTitle("Payments")
        SettingSwitch("Process M-Pesa", settings.processMpesa) { update(settings.copy(processMpesa = it)) }
        SettingSwitch("Process Till", settings.processTill) { update(settings.copy(processTill = it)) }
        SettingSwitch("Process PayBill", settings.processPaybill) { update(settings.copy(processPaybill = it)) }
        // Every keystroke is parsed and saved. For example, "a, b,,a " gives the set {a, b}: parts
        // are trimmed, empty parts are dropped and duplicates merge.
        OutlinedTextField(
            value = senders,
            onValueChange = { text ->
                senders = text
                update(settings.copy(authorizedSenders = text.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()))
            },
            label = { Text("Authorized senders (comma-separated)") },
            modifier = Modifier.fillMaxWidth(),
        )
        SettingSwitch("Auto-save contacts", settings.autoSaveCustomers) { update(settings.copy(autoSaveCustomers = it)) }
        SettingSwitch("Engage bot", settings.engageBot) { update(settings.copy(engageBot = it)) }
        SettingSwitch("Advanced mode", settings.advancedMode) { update(settings.copy(advancedMode = it)) }
        SectionTitle("Appearance")
        // Theme mode is not held in the settings state above. ThemeModeOptions receives only the
        // context.
        ThemeModeOptions(context)
        // ScreenAwake.on is read at composition. The Activity cast yields null when the context is
        // not an Activity, and ScreenAwake.set receives that null.
        SettingSwitch("Keep screen awake", ScreenAwake.on) { ScreenAwake.set(store, context as? Activity, it) }
        SectionTitle("Account")
        // Each button passes its visible title to onOpen, so renaming a title changes the value
        // the caller receives.
        listOf("Profile", "Blacklisted Customers", "Auto-Save Contacts").forEach { title ->
            TextButton(onClick = { onOpen(title) }) { Text(title, color = Palette.green) }
        }
        Button(
            onClick = {
                scope.launch {
                    // AuthStore is cleared only after logoutQuietly returns, and onSignedOut runs
                    // last. The coroutine belongs to this screen's scope, so leaving the screen
                    // before it finishes cancels the remaining steps.
                    logoutQuietly(AuthClient(BuildConfig.TELNOTRO_BASE_URL), session)
                    AuthStore(context).clear()
                    onSignedOut()
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = Palette.red),
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        ) { Text("Sign Out") }
    }
}

/** A section heading. */
@Composable
private fun SectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, color = Palette.darkGreen, modifier = Modifier.padding(top = 12.dp))
}

/** A labelled switch; the whole row toggles. */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable makes the whole row the touch target. The Switch gets onCheckedChange = null, so
    // it only draws and each tap is handled once, by the row.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Palette.text, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = Green))
    }
}

/** One option of a single choice; the whole row selects. */
@Composable
private fun Choice(label: String, selected: Boolean, onPick: () -> Unit) {
    // selectable on the row, with the RadioButton's onClick null, gives one click target per row
    // and exposes the row to accessibility services as a radio button.
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, role = Role.RadioButton, onClick = onPick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = Green))
        Text(label, color = Palette.text)
    }
}
