/*
 * Switches between a list of templates and an edit form on one screen, using the string state
 * screenMode ("edit" shows the form and any other value shows the list). All form fields live in
 * remembered states that are hoisted to the top and handed to AutoReplyItem, so a tapped card can
 * fill them. Save writes a trimmed copy of the template being edited through LocalStore. It then
 * reloads the list from the store with refreshAutoReplies, so the list always shows what was
 * stored rather than the in-memory copy.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.AutoReplyAction

/** Re-reads the auto-reply templates from [store] into [list]. */
internal fun refreshAutoReplies(store: LocalStore, list: MutableState<List<AutoReplyAction>>) {
    // The new List is assigned to the state's value, and that assignment is what makes the list's
    // readers recompose with the stored templates.
    list.value = store.loadAutoReplyActions()
}

/**
 * The auto-reply templates: a card per template with its switch; tapping a card opens the edit
 * form ([AutoRepliesFillForm] sets the mode to "edit"), and Save stores the edited template.
 */
@Composable
fun AutoRepliesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one LocalStore for as long as the screen stays in composition, instead of
    // building a new one on every recomposition.
    val store = remember { LocalStore(context) }
    // The templates are read from the store only on first composition; after that they change only
    // through refreshAutoReplies.
    val actionsList = remember { mutableStateOf(store.loadAutoReplyActions()) }
    // Holds the template being edited, or null when nothing is being edited. The form needs this
    // to be non-null as well as screenMode to be "edit", so the list shows whenever either is
    // missing.
    val activeAction = remember { mutableStateOf<AutoReplyAction?>(null) }
    val formName = remember { mutableStateOf("") }
    val formMessage = remember { mutableStateOf("") }
    val formEnabled = remember { mutableStateOf(true) }
    // No control on this screen changes the conditions; the form only shows them and saves them
    // back as a list.
    val formConditions = remember { mutableStateOf(emptySet<String>()) }
    // A blank amount is saved as null, not as an empty string.
    val formAmountCondition = remember { mutableStateOf("") }
    // Decides whether the amount field appears at all. It is only read here, and it is handed to
    // AutoReplyItem along with the other form states.
    val formShowAmountInput = remember { mutableStateOf(false) }
    val screenMode = remember { mutableStateOf("list") }
    val statusMessage = remember { mutableStateOf("") }
    // Both the status line and the error line sit above the branch, so they show in the list and
    // in the form alike.
    val errorMessage = remember { mutableStateOf("") }

    Page("Auto Replies", onBack) {
        with(AutoRepliesStatusText(statusMessage)) { Content() }
        with(AutoRepliesErrorText(errorMessage)) { Content() }
        // Reading the state into a local val lets the null check smart-cast it, so the Save lambda
        // can call editing.copy without a null check.
        val editing = activeAction.value
        if (screenMode.value == "edit" && editing != null) {
            OutlinedTextField(formName.value, { formName.value = it }, Modifier.fillMaxWidth(), label = { Text("Name") })
            OutlinedTextField(formMessage.value, { formMessage.value = it }, Modifier.fillMaxWidth(), label = { Text("Message") })
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each condition is shown as a read-only label; none of them can be removed from
                // here.
                formConditions.value.forEach { with(AutoReplyConditionLabel(it)) { invoke() } }
            }
            if (formShowAmountInput.value) {
                OutlinedTextField(formAmountCondition.value, { formAmountCondition.value = it }, Modifier.fillMaxWidth(), label = { Text("Amount condition") })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(formEnabled.value, { formEnabled.value = it })
                Text("Enabled")
            }
            Row {
                // Save builds a copy of editing, so the id and every field not listed keep their
                // stored values. For example, a name of "  Promo " is stored as "Promo" and the
                // status line reads "Promo saved.".
                Button(onClick = {
                    if (formName.value.isBlank() || formMessage.value.isBlank()) {
                        errorMessage.value = "Enter a name and a message."
                        // return@Button leaves only the click lambda. Without it a blank name or
                        // message would be saved; with it the form stays open so the user can fix
                        // the text.
                        return@Button
                    }
                    store.saveAutoReplyAction(
                        editing.copy(
                            name = formName.value.trim(),
                            message = formMessage.value.trim(),
                            enabled = formEnabled.value,
                            triggerConditions = formConditions.value.toList(),
                            amountCondition = formAmountCondition.value.ifBlank { null },
                        ),
                    )
                    refreshAutoReplies(store, actionsList)
                    errorMessage.value = ""
                    statusMessage.value = "${formName.value.trim()} saved."
                    activeAction.value = null
                    screenMode.value = "list"
                }) { Text("Save") }
                // Cancel writes nothing to the store. The form states keep their text, but the
                // form is hidden because activeAction is now null.
                TextButton(onClick = { activeAction.value = null; screenMode.value = "list" }) { Text("Cancel") }
            }
        } else {
            // The list is read once, so the key lambda and the row lambda index into the same
            // snapshot.
            val items = actionsList.value
            // Capping the height at the screen height gives the lazy list a finite bound, so it
            // can be measured even when its parent lets it grow without limit.
            LazyColumn(
                Modifier.heightIn(max = LocalConfiguration.current.screenHeightDp.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by template id so each row keeps its state when templates move or
                // are removed. Two templates with the same id would make LazyColumn throw.
                items(items.size, key = { items[it].id }) { index ->
                    AutoReplyItem(items, activeAction, formName, formMessage, formEnabled, formConditions, formAmountCondition, formShowAmountInput, screenMode, store, actionsList)(this, index)
                }
            }
        }
    }
}
