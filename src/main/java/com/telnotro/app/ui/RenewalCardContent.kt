/*
 * Renders the body of one scheduled-renewal card: a header row with the offer name and a status
 * badge, the customer phone, the next run time, a repeat summary, and a row of action buttons.
 * Which buttons appear depends on the renewal's status string. The click handlers are action
 * objects built from this renewal plus MutableState holders owned by the caller, so whatever they
 * do reaches the caller's form, list and status message through those shared holders.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.ScheduledRenewal
import com.telnotro.app.network.OfferDto

@Composable
internal fun ColumnScope.RenewalCardContent(
    renewal: ScheduledRenewal,
    availableOffers: List<OfferDto>,
    store: LocalStore,
    editingRenewal: MutableState<ScheduledRenewal?>,
    phoneInput: MutableState<String>,
    selectedOffer: MutableState<OfferDto?>,
    dateInput: MutableState<String>,
    autoRenewChecked: MutableState<Boolean>,
    daysCountInput: MutableState<String>,
    showForm: MutableState<Boolean>,
    renewalsList: MutableState<List<ScheduledRenewal>>,
    statusMessage: MutableState<String>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // SpaceBetween pushes the offer name to the start and the badge to the far end of the
            // row.
            Text(renewal.offerName, style = MaterialTheme.typography.titleMedium, color = Green)

            // Status badge tinted by the renewal's outcome
            Surface(
                shape = MaterialTheme.shapes.extraSmall,
                color = when (renewal.status) {
                    "SUCCESSFUL" -> Palette.softGreen
                    "FAILED", "CANCELLED" -> Palette.softRed
                    else -> Palette.softAmber
                }
            ) {
                Text(
                    renewal.status,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        Spacer(modifier = Modifier.height(4.dp))
        Text("Customer: ${renewal.customerPhone}", style = MaterialTheme.typography.bodyMedium)
        Text("Next: ${renewal.scheduledDateTime}", style = MaterialTheme.typography.bodySmall, color = Palette.sub)

        // With autoRenew true and daysCount 7 this reads "Auto-Renew: Daily for 7 days"; when
        // autoRenew is false, daysCount is not shown at all.
        Text(
            text = if (renewal.autoRenew) "Auto-Renew: Daily for ${renewal.daysCount} days" else "One-time execution",
            style = MaterialTheme.typography.bodySmall,
            color = Color.Gray
        )

        Spacer(modifier = Modifier.height(8.dp))

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // Only renewals that have not run yet can still be edited
            if (renewal.status == "PENDING" || renewal.status == "SCHEDULED") {
                TextButton(
                    onClick = remember(renewal, availableOffers) {
                        EditRenewalAction(renewal, availableOffers, editingRenewal, phoneInput, selectedOffer, dateInput, autoRenewChecked, daysCountInput, showForm)
                    }
                ) {
                    Text("Edit")
                }

                // Delete gets the store and the shared list and message holders rather than the
                // form state that Edit receives.
                TextButton(onClick = remember(renewal, store) { RemoveRenewalAction(store, renewal, renewalsList, statusMessage) }) {
                    Text("Delete")
                }
            } else {
                // Every status other than the exact strings PENDING and SCHEDULED lands here, so
                // SUCCESSFUL, FAILED and CANCELLED cards all offer Cancel instead of Edit and
                // Delete.
                TextButton(onClick = remember(store, renewal) { CancelRenewalAction(renewal, store, renewalsList, statusMessage) }) {
                    Text("Cancel")
                }
            }
        }
    }
}
