package com.telnotro.app.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
        Row(modifier = Modifier.fillMaxWidth()) {
            // Weight lets the greeting take the leftover width, so the button keeps its natural
            // size.
            Text(
                text = "Hello, $ownerName",
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.weight(1f),
            )
            Button(onClick = onRefresh, content = { Text("Refresh") })
        }

        MetricCard("Successful Transactions", state.value.summary.successfulTransactions)
        MetricCard("Failed Transactions", state.value.summary.failedTransactions)
        MetricCard("Pending Transactions", state.value.summary.pendingTransactions)
        MetricCard("Tokens", state.value.summary.tokensRemaining)
        MetricCard("Airtime Used Today", state.value.summary.airtimeUsedToday)
        MetricCard("Airtime Balance", state.value.summary.airtimeBalance)
        MetricCard("Weekly Commission", state.value.summary.weeklyCommission)

        Button(
            onClick = onOpenTransactionCenter,
            content = { Text("Open Transaction Center") },
            modifier = Modifier.fillMaxWidth(),
        )

        Text(
            text = "Recent Transactions",
            style = MaterialTheme.typography.titleLarge,
        )
        LazyColumn(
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
private fun MetricCard(label: String, value: Int) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Text(text = label, modifier = Modifier.weight(1f))
            Text(text = value.toString(), style = MaterialTheme.typography.titleMedium)
        }
    }
}
