/*
 * Shows the scheduled renewals and lets one be edited in place. All form values live in remembered
 * states that RenewalCardContent fills when its edit action runs. The form renders only while
 * showForm is set and a renewal is being edited. Saving parses HH:mm, moves the renewal to the
 * next daily occurrence, stores it as SCHEDULED, re-arms the alarm and rereads the list. A card
 * can also show a countdown for a waiting retry, keyed by the renewal id.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.ScheduledRenewal
import com.telnotro.app.network.OfferDto
import com.telnotro.app.offline.RenewalAlarm
import com.telnotro.app.offline.RenewalSchedule
import com.telnotro.app.transactions.RetryCountdown

/** Re-reads the scheduled renewals from [store] into [list]. */
internal fun refreshRenewalsList(store: LocalStore, list: MutableState<List<ScheduledRenewal>>) {
    list.value = store.loadScheduledRenewals()
}

/**
 * The scheduled renewals: a card per renewal ([RenewalCardContent]) and the edit form its Edit
 * button fills ([EditRenewalAction]); Save moves the renewal to the next daily occurrence of the
 * chosen time and re-arms the renewal alarm.
 */
@Composable
fun AutoRenewalsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { LocalStore(context) }
    // Read once per composition of the screen, so a change to the cache is not seen until the
    // screen is rebuilt.
    val availableOffers = remember { store.cachedOffers().filter { it.active } }
    // Read once here; after that only refreshRenewalsList changes it.
    val renewalsList = remember { mutableStateOf(store.loadScheduledRenewals()) }
    val statusMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    val editingRenewal = remember { mutableStateOf<ScheduledRenewal?>(null) }
    val phoneInput = remember { mutableStateOf("") }
    val selectedOffer = remember { mutableStateOf<OfferDto?>(null) }
    val dateInput = remember { mutableStateOf("") }
    val autoRenewChecked = remember { mutableStateOf(false) }
    val daysCountInput = remember { mutableStateOf("") }
    val showForm = remember { mutableStateOf(false) }

    Page("Auto Renewals", onBack) {
        // Content runs with the wrapper as receiver, reading the shared status state.
        with(AutoRenewalsStatusText(statusMessage)) { Content() }
        with(AutoRenewalsErrorText(errorMessage)) { Content() }
        val editing = editingRenewal.value
        // Both conditions must hold. Inside, editing is non-null, so its fields can supply
        // fallbacks without null checks; there is no path here that creates a renewal.
        if (showForm.value && editing != null) {
            OutlinedTextField(phoneInput.value, { phoneInput.value = it }, Modifier.fillMaxWidth(), label = { Text("Customer phone") }, singleLine = true)
            // Shows the offer picked in this form, else the name stored on the renewal.
            Text("Offer: ${selectedOffer.value?.name ?: editing.offerName}", style = MaterialTheme.typography.bodyMedium)
            // One button per active offer. A tap only sets selectedOffer; nothing is saved until
            // Save.
            availableOffers.forEach { offer ->
                TextButton(onClick = { selectedOffer.value = offer }) { Text("${offer.name} - KSh ${offer.price}") }
            }
            OutlinedTextField(dateInput.value, { dateInput.value = it }, Modifier.fillMaxWidth(), label = { Text("Time (HH:mm)") }, singleLine = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(autoRenewChecked.value, { autoRenewChecked.value = it })
                Text("Auto-renew daily")
            }
            if (autoRenewChecked.value) {
                // Non-digits are dropped as they are typed. An empty or overflowing value parses
                // to null at save and keeps the stored daysCount, even while the field is hidden.
                OutlinedTextField(daysCountInput.value, { daysCountInput.value = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Days") }, singleLine = true)
            }
            Row {
                // Status is always reset to "SCHEDULED". A failure to reschedule the alarm is
                // swallowed, so the save still counts as done. The list is reread after the store
                // write.
                Button(onClick = {
                    val time = RenewalSchedule.timeOf(dateInput.value)
                    val next = time?.let { RenewalSchedule.nextDaily(it, System.currentTimeMillis()) }
                    if (next == null) {
                        // Shown when the text does not parse or no next time comes back. Nothing
                        // is saved and the form stays open.
                        errorMessage.value = "Enter the time as HH:mm."
                        return@Button
                    }
                    val offer = selectedOffer.value
                    store.saveScheduledRenewal(
                        editing.copy(
                            customerPhone = phoneInput.value.trim(),
                            offerId = offer?.id ?: editing.offerId,
                            offerName = offer?.name ?: editing.offerName,
                            scheduledDateTime = RenewalSchedule.format(next),
                            scheduledTimestamp = next,
                            autoRenew = autoRenewChecked.value,
                            daysCount = daysCountInput.value.toIntOrNull() ?: editing.daysCount,
                            status = "SCHEDULED",
                        ),
                    )
                    runCatching { RenewalAlarm.reschedule(context) }
                    refreshRenewalsList(store, renewalsList)
                    errorMessage.value = ""
                    statusMessage.value = "Renewal updated"
                    editingRenewal.value = null
                    showForm.value = false
                }) { Text("Save") }
                // Close discards the edits. The form states keep their values until the next edit
                // fills them.
                TextButton(onClick = { editingRenewal.value = null; showForm.value = false }) { Text("Close") }
            }
        }
        if (renewalsList.value.isEmpty()) {
            Text("No scheduled renewals.", color = Palette.sub)
        }
        // Computed on every recomposition from the store's current data.
        val countdown = renewalCountdown(store)
        renewalsList.value.forEach { renewal ->
            Card(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                // Gets every form state so its edit action can fill them and set editingRenewal
                // and showForm.
                RenewalCardContent(renewal, availableOffers, store, editingRenewal, phoneInput, selectedOffer, dateInput, autoRenewChecked, daysCountInput, showForm, renewalsList, statusMessage)
                // The key is the renewal id with any "retrywait:" prefix removed, upper-cased; for
                // example, id "retrywait:abc" looks up "ABC".
                countdown[renewal.id.removePrefix("retrywait:").uppercase()]?.let {
                    // Uses the clock at composition time. Nothing here ticks, so the text changes
                    // only when the screen recomposes.
                    Text(RetryCountdown.text(it, System.currentTimeMillis()), Modifier.padding(horizontal = 14.dp), color = Palette.sub)
                }
            }
        }
    }
}
