/*
 * Shows the stored scheduled renewals as a lazy list and lets each row open the edit form. The
 * list is read from EngageStorage into remembered state once. refreshRescheduledTransactions
 * reassigns that state, so every reader recomposes. Each row is drawn by RescheduledItemContent,
 * which receives the whole list, the cached offers, the store and the shared list and status
 * state.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.LocalStore
import com.telnotro.app.engage.EngageStorage
import com.telnotro.app.model.ScheduledRenewal

/** Re-reads the scheduled renewals, engage entries included, from [store] into [list]. */
internal fun refreshRescheduledTransactions(store: LocalStore, list: MutableState<List<ScheduledRenewal>>) {
    list.value = EngageStorage.loadScheduledRenewals(store)
}

/**
 * The rescheduled transactions: a card per entry ([RescheduledItemContent]); Edit opens the
 * Reschedule Transaction Form for that entry through [onGoForm].
 */
@Composable
fun RescheduledTransactionsScreen(onBack: () -> Unit, onGoForm: (ScheduledRenewal) -> Unit) {
    val context = LocalContext.current
    val store = remember { LocalStore(context) }
    // Read once from the store's cache and not refreshed while the screen stays composed.
    val availableOffers = remember { store.cachedOffers() }
    val scheduledList = remember { mutableStateOf(EngageStorage.loadScheduledRenewals(store)) }
    val statusMessage = remember { mutableStateOf("") }

    Page("Rescheduled Transactions", onBack) {
        if (statusMessage.value.isNotBlank()) Text(statusMessage.value, color = Green)
        val items = scheduledList.value
        if (items.isEmpty()) Text("No rescheduled transactions.", color = Palette.sub)
        // Capped at the screen height, so the lazy list has a bounded maximum height inside Page.
        LazyColumn(
            Modifier.heightIn(max = LocalConfiguration.current.screenHeightDp.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys are entry ids, so a row keeps its state when entries before it are removed.
            // Duplicate ids would make LazyColumn throw.
            items(items.size, key = { items[it].id }) { index ->
                RescheduledItemContent(items, availableOffers, store, onGoForm, scheduledList, statusMessage)(this, index)
            }
        }
    }
}
