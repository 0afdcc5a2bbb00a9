/*
 * Keeps the blacklist shown on screen in step with LocalStore: adding and removing both write to
 * the store and then reload the whole list from it. showDeleteConfirm holds the customer waiting
 * to be removed. The dialog is composed after Page only while that state is non-null, and Remove,
 * Keep and dismiss all clear it.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.BlacklistedCustomer
import java.util.UUID

/**
 * Customers whose payments are not served: a form to add one and a row per customer with a delete
 * button that asks first ([ShowDeleteConfirmAction]).
 */
@Composable
fun BlacklistedCustomersScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { LocalStore(context) }
    // The customers are read once on first composition and then only after an add or a remove.
    val customers = remember { mutableStateOf(store.loadBlacklistedCustomersList()) }
    val statusMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    // While this is null no dialog is shown.
    val showDeleteConfirm = remember { mutableStateOf<BlacklistedCustomer?>(null) }

    Page("Blacklisted Customers", onBack) {
        BlacklistedStatusText(statusMessage)(this)
        BlacklistedErrorText(errorMessage)(this)
        OutlinedTextField(phone.value, { phone.value = it }, Modifier.fillMaxWidth(), label = { Text("Phone") }, singleLine = true)
        OutlinedTextField(reason.value, { reason.value = it }, Modifier.fillMaxWidth(), label = { Text("Reason") }, singleLine = true)
        // Adding gives each entry a new random id. The phone is trimmed and a blank reason becomes
        // null, so no reason line is drawn. On success both fields are cleared; for example, "
        // 0241 " is stored and shown as "0241 blacklisted.".
        Button(onClick = {
            val number = phone.value.trim()
            if (number.isEmpty()) {
                errorMessage.value = "Enter a phone number."
                // Only the click lambda returns. The typed reason is kept, and nothing is written
                // to the store.
                return@Button
            }
            store.saveBlacklistedCustomer(BlacklistedCustomer(UUID.randomUUID().toString(), number, reason = reason.value.trim().ifBlank { null }))
            customers.value = store.loadBlacklistedCustomersList()
            errorMessage.value = ""
            statusMessage.value = "$number blacklisted."
            phone.value = ""
            reason.value = ""
        }) { Text("Blacklist") }
        // The rows are composed eagerly in the page's column, all at once and without keys.
        customers.value.forEach { customer ->
            Card(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(customer.phone, style = MaterialTheme.typography.titleMedium, color = Green)
                        // The reason line appears only when the entry has a reason.
                        customer.reason?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Palette.sub) }
                    }
                    // The click handler is built from this customer and showDeleteConfirm; the
                    // dialog below appears once that state holds a customer.
                    IconButton(onClick = ShowDeleteConfirmAction(customer, showDeleteConfirm)) {
                        // Putting the phone in the description lets screen readers tell the delete
                        // buttons apart.
                        Icon(Icons.Default.Delete, contentDescription = "Remove ${customer.phone}")
                    }
                }
            }
        }
    }
    // Removal passes the customer's phone, not its id, to deleteBlacklistedCustomer. The customer
    // object captured here is the one the dialog was opened for.
    showDeleteConfirm.value?.let { customer ->
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = null },
            title = { Text("Remove ${customer.phone} from the blacklist?") },
            confirmButton = {
                TextButton(onClick = {
                    store.deleteBlacklistedCustomer(customer.phone)
                    customers.value = store.loadBlacklistedCustomersList()
                    statusMessage.value = "${customer.phone} removed."
                    showDeleteConfirm.value = null
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = null }) { Text("Keep") } },
        )
    }
}
