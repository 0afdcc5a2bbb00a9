/*
 * Draws the whole screen from one TopupPage state. The state is loaded on first composition and
 * reloaded after each action, because every child gets the same scope, client, store, topups,
 * message and page states. picking holds the session whose offer picker is open. When it is set,
 * that session and its offers are placed above the Watching list.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.AutoTopupClient
import com.telnotro.app.network.TopupPage
import com.telnotro.app.network.TopupSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Auto-Topup: the switch ([AutoTopupCard]), the counts ([StatsRowItem]), the sessions being
 * watched and the finished ones ([SessionItemContent]); "Choose offer" opens the offer picker
 * ([SessionListContent]) for that session.
 */
@Composable
fun AutoTopupScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { LocalStore(context) }
    val topups = remember { store.localTopups() }
    // The token is read once when the client is first remembered and is null when no one is signed
    // in. The client keeps that token for as long as the screen stays in composition.
    val client = remember { AutoTopupClient(BuildConfig.TELNOTRO_BASE_URL, AuthStore(context).load()?.token) }
    val scope = rememberCoroutineScope()
    // The page stays null until the first load finishes. Meanwhile the card and the counts get
    // null, and orEmpty below leaves both lists empty.
    val page = remember { mutableStateOf<TopupPage?>(null) }
    val message = remember { mutableStateOf("") }
    val picking = remember { mutableStateOf<TopupSession?>(null) }
    // LaunchedEffect(Unit) runs once each time the screen enters composition, and the load itself
    // runs on IO.
    LaunchedEffect(Unit) { page.value = withContext(Dispatchers.IO) { loadAutoTopupPage(store, topups, client) } }

    Page("Auto Topup", onBack) {
        val watching = page.value?.watching.orEmpty()
        val history = page.value?.history.orEmpty()
        // picking is read once here so the null check and the two items below use the same
        // session.
        val picked = picking.value
        LazyColumn(
            Modifier.heightIn(max = LocalConfiguration.current.screenHeightDp.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { AutoTopupCard(page.value, scope, client, store, topups, message, page) }
            item { AutoTopupMessage(message) }
            item { StatsRowItem(page.value)(this) }
            if (picked != null) {
                // The picked session is wrapped in a one-element list so the indexed item content
                // can be reused at index 0.
                item { SelectedSessionItemContent(listOf(picked)).invoke(this, 0) }
                item {
                    // The picker offers only active offers that cost more than the session's
                    // original amount, cheapest first. For example, with an original amount of 10
                    // and active offers at 5, 20 and 12, it shows 12 then 20.
                    val offers = store.cachedOffers().filter { it.active && it.price > picked.originalAmount }.sortedBy { it.price }
                    SessionListContent(offers, picked, scope, client, store, topups, picking, message, page).invoke()
                }
            }
            item { Text("Watching", style = MaterialTheme.typography.titleMedium, color = Palette.text) }
            // Rows have no keys, so they are matched by position. The Watching header above is
            // shown even when the list is empty.
            items(watching.size) { index ->
                SessionItemContent(watching, scope, client, store, topups, picking, message, page).invoke(this, index)
            }
            // The History header and its rows appear only when there is at least one finished
            // session.
            if (history.isNotEmpty()) {
                item { Text("History", style = MaterialTheme.typography.titleMedium, color = Palette.text) }
                items(history.size) { index ->
                    SessionItemContent(history, scope, client, store, topups, picking, message, page).invoke(this, index)
                }
            }
        }
    }
}
