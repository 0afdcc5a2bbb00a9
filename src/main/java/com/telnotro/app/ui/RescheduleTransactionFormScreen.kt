/*
 * Edits the date and time of one stored scheduled renewal. The list is read once from
 * EngageStorage into remembered state, and the entry is looked up by id on every recomposition.
 * The two text fields are seeded from that entry's scheduledDateTime. Save parses both fields with
 * RenewalSchedule.combine, writes a SCHEDULED copy through LocalStore, re-arms the alarm and
 * re-reads the list so the screen shows the new value. Cancel schedule is handed to
 * CancelScheduleAction with the same store and list state.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.telnotro.app.data.LocalStore
import com.telnotro.app.engage.EngageStorage
import com.telnotro.app.offline.RenewalAlarm
import com.telnotro.app.offline.RenewalSchedule

/**
 * Gives one scheduled transaction (by [renewalId]) a new date and time (Nairobi), schedules it
 * again and re-arms the renewal alarm; Cancel schedule marks it CANCELLED ([CancelScheduleAction]).
 */
@Composable
fun RescheduleTransactionFormScreen(renewalId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { LocalStore(context) }
    // Loaded once. Later changes appear only when this state is reassigned, as Save does through
    // refreshRescheduledTransactions.
    val scheduledList = remember { mutableStateOf(EngageStorage.loadScheduledRenewals(store)) }
    // Null when no stored entry has this id. The page then shows only a notice and no fields.
    val item = scheduledList.value.firstOrNull { it.id == renewalId }
    val statusMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    // Split on spaces. The first part seeds the date field and the second part seeds the time
    // field, and a missing part leaves that field empty.
    val parts = item?.scheduledDateTime?.split(" ")
    // Keyed on the item id, so the typed text is reset only when a different entry is shown, not
    // on each recomposition.
    val dateInput = remember(item?.id) { mutableStateOf(parts?.getOrNull(0).orEmpty()) }
    val timeInput = remember(item?.id) { mutableStateOf(parts?.getOrNull(1).orEmpty()) }

    Page("Reschedule Transaction", onBack) {
        if (item == null) {
            Text("This transaction is no longer scheduled.", color = Palette.sub)
        } else {
            Text("${item.offerName} for ${item.customerPhone}", style = MaterialTheme.typography.titleMedium, color = Green)
            Text("Status: ${item.status}", color = Palette.sub)
            OutlinedTextField(dateInput.value, { dateInput.value = it }, Modifier.fillMaxWidth(), label = { Text("Date (yyyy-MM-dd)") }, singleLine = true)
            OutlinedTextField(timeInput.value, { timeInput.value = it }, Modifier.fillMaxWidth(), label = { Text("Time (HH:mm)") }, singleLine = true)
            Row {
                // The entry is saved before the alarm is re-armed and the list re-read, so both
                // run after the new timestamp is stored. A failure in RenewalAlarm.reschedule is
                // swallowed by runCatching, and the save still stands.
                Button(onClick = {
                    val at = RenewalSchedule.combine(dateInput.value, timeInput.value)
                    if (at == null) {
                        // Reached when RenewalSchedule.combine returns null for the typed text.
                        // The early return leaves the stored entry and the alarm untouched.
                        errorMessage.value = "Enter the date as yyyy-MM-dd and the time as HH:mm."
                        return@Button
                    }
                    store.saveScheduledRenewal(item.copy(scheduledDateTime = RenewalSchedule.format(at), scheduledTimestamp = at, status = "SCHEDULED"))
                    runCatching { RenewalAlarm.reschedule(context) }
                    refreshRescheduledTransactions(store, scheduledList)
                    errorMessage.value = ""
                    statusMessage.value = "Scheduled for ${RenewalSchedule.format(at)}"
                }) { Text("Save") }
                // The action is rebuilt on each recomposition with the current item. It gets the
                // same store, list and status state as Save.
                TextButton(onClick = CancelScheduleAction(item, store, scheduledList, statusMessage)) { Text("Cancel schedule") }
            }
            if (statusMessage.value.isNotBlank()) Text(statusMessage.value, color = Green)
            if (errorMessage.value.isNotBlank()) Text(errorMessage.value, color = MaterialTheme.colorScheme.error)
        }
    }
}
