/*
 * Draws one scheduled renewal as a card with a coloured status badge, customer, price, schedule,
 * optional last result, category, creation time, a history list that opens and closes, and two
 * actions. Every value comes from the constructor arguments and is read during composition. The
 * history list is read from the same LocalStore that Re-schedule writes to. The caller owns
 * scheduledList and statusMessage, and this card only assigns them.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnotro.app.data.LocalStore
import com.telnotro.app.engage.EngageHistory
import com.telnotro.app.engage.EngageStorage
import com.telnotro.app.engage.ScheduleLabels
import com.telnotro.app.engage.scheduledControlHint
import com.telnotro.app.model.ScheduledRenewal
import com.telnotro.app.network.OfferDto
import com.telnotro.app.offline.RenewalSchedule
import java.util.TimeZone

/**
 * The two MutableState arguments are written only by the Re-schedule click handler. All other
 * arguments are only read.
 */
@Suppress("DEPRECATION")
class RescheduledCardContent(
    private val item: ScheduledRenewal,
    private val offer: OfferDto?,
    private val localStore: LocalStore,
    private val onGoForm: (ScheduledRenewal) -> Unit,
    private val scheduledList: MutableState<List<ScheduledRenewal>>,
    private val statusMessage: MutableState<String>
) {
    // Body of the card shown for one rescheduled renewal.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.offerName,
                    style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
                    color = Green
                )
                // Badge colour: SUCCESSFUL is green, FAILED and CANCELLED are both red, and
                // EXECUTING is blue. Any other string is amber, and because matching is
                // case-sensitive, "successful" also shows amber.
                androidx.compose.material3.Surface(
                    shape = androidx.compose.material3.MaterialTheme.shapes.extraSmall,
                    color = when (item.status) {
                        "SUCCESSFUL" -> Palette.softGreen
                        "FAILED" -> Palette.softRed
                        "CANCELLED" -> Palette.softRed
                        "EXECUTING" -> Palette.softBlue
                        else -> Palette.softAmber
                    }
                ) {
                    RenewalStatusLabel(item).Content()
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Customer: ${item.customerPhone}",
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
            )
            // With no offer the text reads "KSh 0", so a zero may mean a free offer or a missing
            // one.
            Text(
                text = "Price: KSh ${offer?.price ?: 0}",
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
            )
            // The zone id only labels the line, and scheduledDateTime is printed as stored,
            // without conversion.
            Text(
                text = "Scheduled (${TimeZone.getTimeZone("Africa/Nairobi").id}): ${item.scheduledDateTime}",
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                color = Palette.sub
            )
            // A null lastResult drops this line instead of showing an empty value.
            item.lastResult?.let {
                Text(
                    text = "Last Result: $it",
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            }
            Text(
                text = "Category: ${ScheduleLabels.category(offer?.product)}  |  Created: ${RenewalSchedule.format(item.createdAt)}",
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                color = Palette.sub
            )
            // A blank schedule still prints the Scheduled line above with nothing after the colon,
            // and this line explains that gap.
            if (item.scheduledDateTime.isBlank()) {
                Text(
                    text = "Date and time: waiting for the customer's reply",
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    color = Palette.sub
                )
            }
            // Keyed on item.id, so the flag survives recomposition of the same renewal but goes
            // back to collapsed for a different one.
            val showHist = remember(item.id) { mutableStateOf(false) }
            // The store is read again only when id, status or lastResult changes. New history
            // entries appear only after one of them changes.
            val lines = remember(item.id, item.status, item.lastResult) {
                EngageHistory.list(localStore, item.id)
            }
            if (lines.isNotEmpty()) {
                TextButton(onClick = { showHist.value = !showHist.value }) {
                    Text(
                        text = if (showHist.value) {
                            "Hide history (${lines.size})"
                        } else {
                            "Show history (${lines.size})"
                        },
                        fontSize = 12.sp
                    )
                }
                if (showHist.value) {
                    // Each pipe becomes two spaces, so "a|b" shows as "a  b".
                    lines.forEach { l ->
                        Text(
                            text = l.replace("|", "  "),
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                            color = Palette.sub
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The caller's callback receives the whole item.
                TextButton(onClick = { onGoForm(item) }) { Text("Edit") }
                // Saves the stored list, loads it again into scheduledList so observers redraw,
                // then sets statusMessage from this item's hint.
                TextButton(
                    onClick = {
                        EngageStorage.saveScheduledRenewals(localStore, EngageStorage.loadScheduledRenewals(localStore))
                        scheduledList.value = EngageStorage.loadScheduledRenewals(localStore)
                        statusMessage.value = scheduledControlHint(item)
                    }
                ) { Text("Re-schedule") }
            }
        }
    }
}
