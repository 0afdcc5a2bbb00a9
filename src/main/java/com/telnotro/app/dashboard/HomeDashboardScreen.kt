/*
 * Composes the home dashboard from DashboardViewModel's state. It shows a greeting with a refresh
 * button, metric cards, an airtime balance card with per-SIM checks, a hold-to-toggle processing
 * card, a button to the transaction center, a bounded recent list and any error. The screen
 * refreshes on entering composition and when the button is pressed. The balance-hidden and
 * processing flags are read from LocalStore once per composition and saved on each change. The
 * view model owns everything else.
 */
package com.telnotro.app.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.LocalStore
import com.telnotro.app.sim.SimLines
import com.telnotro.app.ui.AirtimeBalanceCardVisibilityIcon
import com.telnotro.app.ui.Palette
import com.telnotro.app.ui.processingFloatingControlPress
import java.util.Calendar
import java.util.Locale

@Composable
fun HomeDashboardScreen(
    ownerName: String,
    viewModel: DashboardViewModel,
    onOpenTransactionCenter: () -> Unit,
) {
    // Every new state value recomposes the screen, so the metrics, list and error always come from
    // the same snapshot.
    val state = viewModel.state.collectAsState()

    // Keying on Unit runs the refresh once per entry into composition, not on every recomposition;
    // leaving and returning to the screen refreshes again.
    LaunchedEffect(Unit) {
        viewModel.refresh()
    }

    // Keeping one lambda per viewModel gives Button the same onClick across recompositions; a new
    // viewModel yields a new lambda.
    val onRefresh = remember(viewModel) { { viewModel.refresh() } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Greeting.text gets the current hour (0 to 23), read when this row recomposes. The
        // greeting changes only when something else recomposes the screen.
        Row(modifier = Modifier.fillMaxWidth()) {
            // Weight lets the greeting take the leftover width, so the button keeps its natural
            // size.
            Text(
                text = Greeting.text(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), ownerName),
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.weight(1f),
            )
            Button(onClick = onRefresh, content = { Text("Refresh") })
        }

        // Int metrics go through the Int overload, which only turns the number into text.
        MetricCard("Successful Transactions", state.value.summary.successfulTransactions)
        MetricCard("Failed Transactions", state.value.summary.failedTransactions)
        MetricCard("Pending Transactions", state.value.summary.pendingTransactions)
        MetricCard("Tokens", state.value.summary.tokensRemaining)
        MetricCard("Airtime Used Today", state.value.summary.airtimeUsedToday)
        // balanceRefreshing disables the SIM buttons while a check runs.
        AirtimeBalanceCard(viewModel, state.value.summary.airtimeBalance, state.value.balanceRefreshing)
        // Locale.US fixes a dot as the decimal point and two places, so 1250.5 shows as 1250.50
        // whatever the phone's locale.
        MetricCard("Commission Today", "KES %.2f".format(Locale.US, state.value.summary.commissionToday))
        MetricCard("Weekly Commission", state.value.summary.weeklyCommission)
        // The toggle keeps its own state and takes nothing from the view model.
        ProcessingToggle()

        Button(
            onClick = onOpenTransactionCenter,
            content = { Text("Open Transaction Center") },
            modifier = Modifier.fillMaxWidth(),
        )

        Text(
            text = "Recent Transactions",
            style = MaterialTheme.typography.titleLarge,
        )
        // Bounded, so the list can sit inside the host's scrolling column.
        LazyColumn(
            modifier = Modifier.heightIn(max = 480.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val recentItems = state.value.recent
            // Keys must be unique within recent; a repeated id makes the list throw at runtime.
            // Stable ids keep each row's state when the list is reordered.
            items(
                recentItems,
                key = { it.id },
            ) { recent ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                        // A missing phone shows as empty text, and the weight keeps the status
                        // pushed to the right edge.
                        Text(
                            text = recent.customerPhone.orEmpty(),
                            modifier = Modifier.weight(1f),
                        )
                        Text(text = recent.status)
                    }
                }
            }
        }

        val error = state.value.error
        // A null error shows no message.
        if (error != null) {
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

@Composable
private fun MetricCard(label: String, value: Int) = MetricCard(label, value.toString())

@Composable
private fun MetricCard(label: String, value: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Text(text = label, modifier = Modifier.weight(1f))
            Text(text = value, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * The airtime balance with its hide/show icon, and a `*144#` check per SIM
 * ([DashboardViewModel.refreshBalanceForSim]); a failed check shows its message.
 */
@Composable
private fun AirtimeBalanceCard(viewModel: DashboardViewModel, balance: Int, refreshing: Boolean) {
    val context = LocalContext.current
    // remember without keys builds one store per entry into composition, so hidden is not reread
    // from storage on every recomposition.
    val store = remember { LocalStore(context) }
    var hidden by remember { mutableStateOf(store.hideAirtimeBalance()) }
    var message by remember { mutableStateOf<String?>(null) }
    // The slot list is fixed while the card stays composed. A change in SIM count shows only after
    // the card re-enters composition.
    val sims = remember { if (SimLines.isDual(context)) listOf(1, 2) else listOf(1) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "Airtime Balance", modifier = Modifier.weight(1f))
                // When hidden, only the masked text is drawn, though the balance is still passed
                // in.
                Text(text = if (hidden) "KES ••••" else "KES $balance", style = MaterialTheme.typography.titleMedium)
                // The flag flips in state first and is then saved, so the choice holds after
                // leaving the screen.
                IconButton(onClick = {
                    hidden = !hidden
                    store.setHideAirtimeBalance(hidden)
                }) { AirtimeBalanceCardVisibilityIcon(hidden)() }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each press clears the old message. The callback then sets the error on failure,
                // uses the no-SIM text when the error is null, and leaves the message null on
                // success.
                sims.forEach { sim ->
                    OutlinedButton(enabled = !refreshing, onClick = {
                        message = null
                        viewModel.refreshBalanceForSim(context, sim) { ok, error ->
                            message = if (ok) null else error ?: "No active SIM in slot $sim"
                        }
                    }) { Text("Check SIM $sim") }
                }
            }
            // The checking text shows for the same span the buttons are disabled.
            if (refreshing) Text(text = "Checking balance…", color = Palette.sub)
            message?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Pauses or resumes processing ([LocalStore.setServiceOn]) after a hold of [HOLD_MS]; the bar fills
 * while held ([processingFloatingControlPress]).
 */
@Composable
private fun ProcessingToggle() {
    val context = LocalContext.current
    val store = remember { LocalStore(context) }
    val scope = rememberCoroutineScope()
    // Read once per entry into composition. A change made elsewhere while the card is shown is not
    // picked up.
    var serviceOn by remember { mutableStateOf(store.serviceOn()) }
    val isHolding = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf(0f) }
    // pointerInput is keyed on serviceOn, so the gesture handler restarts with the new flag after
    // each toggle. Without the key it would keep passing the first value.
    Card(
        modifier = Modifier.fillMaxWidth().pointerInput(serviceOn) {
            detectTapGestures(onPress = { offset ->
                processingFloatingControlPress(scope, isHolding, progress, HOLD_MS, serviceOn, { on ->
                    store.setServiceOn(on)
                    // State updates after the save, which recomposes the labels and colours.
                    serviceOn = on
                }, context, offset)
            })
        },
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = if (serviceOn) "Processing on" else "Processing paused",
                color = if (serviceOn) Palette.green else Palette.amber,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = if (serviceOn) "Hold to pause" else "Hold to resume",
                color = Palette.sub,
                style = MaterialTheme.typography.bodySmall,
            )
            // The lambda form reads progress each time the bar is drawn.
            LinearProgressIndicator(progress = { progress.value }, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * A 1.5 s hold is needed before the processing flag flips.
 */
private const val HOLD_MS = 1_500L
