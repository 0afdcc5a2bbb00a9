/*
 * Renders a full-width card that shows the auto top-up state from the given page, with a switch to
 * change it. The status text, its colour and the switch position all come from page?.enabled.
 * Toggling passes a block to autoTopupScreenRun along with the scope, message, store, topups,
 * client and pageState holders. Inside that block the local flag is written first and the client
 * is called next. The local flag is written a second time only if that call succeeded.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.LocalAutoTopup
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.AutoTopupClient
import com.telnotro.app.network.TopupPage
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.AutoTopupCard(
    page: TopupPage?,
    scope: CoroutineScope,
    client: AutoTopupClient,
    store: LocalStore,
    topups: LocalAutoTopup,
    message: MutableState<String>,
    pageState: MutableState<TopupPage?>,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Palette.card),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("AutoTopup", color = Palette.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // A null page or a null enabled fails the == true check, so it shows "Inactive" in
                // the sub colour rather than crashing.
                Text(
                    if (page?.enabled == true) "Active" else "Inactive",
                    color = if (page?.enabled == true) Palette.green else Palette.sub,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The switch holds no state of its own, so its position moves only when a different
            // page is passed in.
            Switch(
                checked = page?.enabled == true,
                onCheckedChange = { value ->
                    autoTopupScreenRun(scope, message, store, topups, client, pageState) {
                        // Mark the change as pending locally, then confirm it once the server accepted it
                        topups.setEnabled(value, true)
                        // runCatching keeps an exception from the client call out of the block and
                        // turns it into a failed result.
                        val result = runCatching { client.setEnabled(value) }
                        // On failure this write is skipped, so the entry stays in its pending form
                        // with the new value.
                        if (result.isSuccess) topups.setEnabled(value, false)
                    }
                },
                enabled = true,
            )
        }
    }
}
